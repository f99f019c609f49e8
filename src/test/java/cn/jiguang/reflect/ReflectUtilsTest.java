/*
 * Exercises ReflectUtils, FieldUtils and TypeUtils against small nested fixtures. Calls holds
 * static overloads that make invokeStatic box, widen, choose the most specific method, or give up
 * with NoSuchMethodException. Point does the same for newInstance's constructor search. The
 * interface and class chain below makes findField walk superclasses and superinterfaces and meet
 * an ambiguous constant, and lets the order from getAllInterfaces be checked.
 */
package cn.jiguang.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectUtilsTest {

    /**
     * Each method returns a fixed label or echoes its arguments, so the result names the overload
     * that ran.
     */
    public static class Calls {
        public static String exact(Integer value, String text) {
            return "exact " + value + text;
        }

        /**
         * The only parameter is a primitive long, which is reached from Integer, Short and Long
         * arguments.
         */
        public static String widened(long value) {
            return "long " + value;
        }

        /**
         * An Integer fits both overloads, and Number is the more specific, so pick(1) must return
         * "number". A String fits only Object.
         */
        public static String pick(Object value) {
            return "object";
        }

        public static String pick(Number value) {
            return "number";
        }

        /**
         * Integer 1 fits both overloads, by widening or by unboxing, and the int one is the exact
         * match.
         */
        public static String primitive(long value) {
            return "long";
        }

        public static String primitive(int value) {
            return "int";
        }

        public static String nullable(String text) {
            return "text " + text;
        }

        public static String none() {
            return "none";
        }
    }

    public static class Point {
        public final int x;
        public final String label;

        public Point(int x, String label) {
            this.x = x;
            this.label = label;
        }

        /**
         * Any single argument lands here, giving x = -1 and a label that is its String value.
         */
        public Point(Object any) {
            this(-1, String.valueOf(any));
        }
    }

    @Test
    public void invokeStaticCallsTheMatchingMethod() throws Exception {
        assertEquals("exact 5a", ReflectUtils.invokeStatic(Calls.class, "exact", 5, "a"));
        assertEquals("none", ReflectUtils.invokeStatic(Calls.class, "none"));
    }

    @Test
    public void invokeStaticReachesMethodsByBoxingAndWidening() throws Exception {
        assertEquals("long 7", ReflectUtils.invokeStatic(Calls.class, "widened", 7));
        assertEquals("long 7", ReflectUtils.invokeStatic(Calls.class, "widened", (short) 7));
        assertEquals("long 8", ReflectUtils.invokeStatic(Calls.class, "widened", 8L));
    }

    @Test
    public void invokeStaticPicksTheMostSpecificOfSeveral() throws Exception {
        assertEquals("number", ReflectUtils.invokeStatic(Calls.class, "pick", 1));
        assertEquals("object", ReflectUtils.invokeStatic(Calls.class, "pick", "s"));
        assertEquals("int", ReflectUtils.invokeStatic(Calls.class, "primitive", 1));
        assertEquals("long", ReflectUtils.invokeStatic(Calls.class, "primitive", 1L));
    }

    @Test
    public void invokeStaticAcceptsANullArgumentForAnObjectParameter() throws Exception {
        // The cast passes one null argument rather than a null array, and null fits the String
        // parameter.
        assertEquals("text null", ReflectUtils.invokeStatic(Calls.class, "nullable", (Object) null));
    }

    @Test
    public void invokeStaticRefusesWhenNoMethodFits() throws Exception {
        // Refused in order: a String cannot become long, and 1.5 would need narrowing to reach
        // long. An Integer is not a String, and no method is named missing. Null cannot fill a
        // primitive, and exact needs two arguments.
        Object[][] calls = {{"widened", "text"}, {"widened", 1.5}, {"nullable", 1}, {"missing"},
                {"widened", null}, {"exact", 1}};
        for (Object[] call : calls) {
            try {
                ReflectUtils.invokeStatic(Calls.class, (String) call[0], Arrays.copyOfRange(call, 1, call.length));
                fail(Arrays.toString(call) + " found a method");
            } catch (NoSuchMethodException expected) {
            }
        }
    }

    @Test
    public void newInstanceFindsExactAndCompatibleConstructors() throws Exception {
        Point exact = ReflectUtils.newInstance(Point.class, new Object[] {3, "p"},
                new Class<?>[] {int.class, String.class});
        assertEquals(3, exact.x);
        assertEquals("p", exact.label);

        // The Integer.class type still selects the (int, String) constructor.
        Point boxed = ReflectUtils.newInstance(Point.class, new Object[] {4, "q"},
                new Class<?>[] {Integer.class, String.class});
        assertEquals(4, boxed.x);

        // No constructor takes String exactly, so the Object one runs.
        Point any = ReflectUtils.newInstance(Point.class, new Object[] {"z"}, new Class<?>[] {String.class});
        assertEquals("z", any.label);

        try {
            // Null arguments and types ask for a no-argument constructor, which Point lacks.
            ReflectUtils.newInstance(Point.class, null, null);
            fail("no constructor without arguments");
        } catch (NoSuchMethodException expected) {
        }
    }

    /**
     * Child reaches NAME only through Labelled, which Base implements.
     */
    interface Named {
        String NAME = "named";
    }

    interface Labelled extends Named {
    }

    interface AlsoNamed {
        String NAME = "also";
    }

    static class Base implements Labelled {
        private int hidden = 1;
    }

    static class Child extends Base implements Comparable<Child> {
        @Override
        public int compareTo(Child other) {
            return 0;
        }
    }

    /**
     * Two unrelated interfaces both declare NAME, so the name cannot be resolved to one field.
     */
    static class Ambiguous implements Named, AlsoNamed {
    }

    @Test
    public void findFieldLooksUpTheClassChainAndInterfaces() throws Exception {
        Field hidden = FieldUtils.findField(Child.class, "hidden");
        assertEquals(Base.class, hidden.getDeclaringClass());
        assertEquals(1, FieldUtils.getFieldValue(hidden, new Child()));

        Field name = FieldUtils.findField(Child.class, "NAME");
        // A static interface constant, so the instance passed is null.
        assertEquals("named", FieldUtils.getFieldValue(name, null));

        assertNull(FieldUtils.findField(Child.class, "absent"));
    }

    @Test
    public void findFieldRefusesAnAmbiguousNameAndBadArguments() {
        // An ambiguous name, a null class and an empty name.
        Object[][] calls = {{Ambiguous.class, "NAME"}, {null, "x"}, {Child.class, ""}};
        for (Object[] call : calls) {
            try {
                FieldUtils.findField((Class<?>) call[0], (String) call[1]);
                fail(Arrays.toString(call) + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void fieldValuesOfAPrivateFieldAreReadAndWritten() throws Exception {
        Field hidden = Base.class.getDeclaredField("hidden");
        Base base = new Base();
        FieldUtils.setFieldValue(hidden, base, 9);
        assertEquals(9, FieldUtils.getFieldValue(hidden, base));
        try {
            FieldUtils.getFieldValue(null, base);
            fail("null field accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void getAllInterfacesCollectsThemFromTheWholeChain() {
        // Child's own interface comes first, then Base's Labelled, then Labelled's parent Named.
        assertEquals(Arrays.<Class<?>>asList(Comparable.class, Labelled.class, Named.class),
                TypeUtils.getAllInterfaces(Child.class));
        assertNotNull(TypeUtils.getAllInterfaces(Object.class));
        assertNull(TypeUtils.getAllInterfaces(null));
    }
}
