/*
 * Supplies the argument-matching rules behind ReflectUtils' overload resolution: turning null into
 * empty, extracting runtime classes, testing assignability with boxing and primitive widening, and
 * scoring how closely a signature fits. matchParameterTypes decides whether a signature can take
 * the arguments at all; compareMatchScore then orders the candidates that pass, a lower cost
 * meaning a closer fit. Both read the static tables primitiveTypes, boxingMap and unboxingMap,
 * which the static initializer fills once. getAllInterfaces is a separate public helper that lists
 * every interface a class implements.
 */
package cn.jiguang.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class TypeUtils {
    /**
     * Shared zero-length arrays returned whenever input is null or empty, so callers never need
     * null checks on the result.
     */
    static final Object[] EMPTY_ARGS = new Object[0];
    static final Class<?>[] EMPTY_TYPES = new Class[0];

    /**
     * Treats null and an empty array as equal lengths: null with {} gives true, null with {X}
     * false, and {A} with {B, C} false.
     */
    static boolean argCountsMatch(Object[] paramArgs, Object[] args) {
        if ((paramArgs == null && args != null && args.length > 0)
                || (args == null && paramArgs != null && paramArgs.length > 0)
                || (paramArgs != null
                        && args != null
                        && paramArgs.length != args.length)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null for null input and EMPTY_TYPES for an empty one; a null element maps to a null
     * type, which isAssignableType later accepts for any reference parameter.
     */
    static Class<?>[] toTypes(Object... args) {
        if (args == null) {
            return null;
        }
        if (args.length == 0) {
            return EMPTY_TYPES;
        }
        final Class<?>[] result = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = (args[i] == null ? null : args[i].getClass());
        }
        return result;
    }

    static Class<?>[] orEmptyTypes(Class<?>[] paramTypes) {
        if (paramTypes == null || paramTypes.length == 0) {
            paramTypes = EMPTY_TYPES;
        }
        return paramTypes;
    }

    static Object[] orEmptyArgs(Object[] args) {
        if (args == null || args.length == 0) {
            args = EMPTY_ARGS;
        }
        return args;
    }

    /**
     * Returns interfaces in discovery order, direct ones before their superinterfaces, without
     * duplicates; null input gives null.
     */
    public static List<Class<?>> getAllInterfaces(final Class<?> cls) {
        if (cls == null) {
            return null;
        }
        final LinkedHashSet<Class<?>> interfacesFound = new LinkedHashSet<Class<?>>();
        collectInterfaces(cls, interfacesFound);
        return new ArrayList<Class<?>>(interfacesFound);
    }

    private static void collectInterfaces(final Class<?> cls, final HashSet<Class<?>> interfacesFound) {
        Class<?> superClass = cls;
        while (superClass != null) {
            final Class<?>[] interfaces = superClass.getInterfaces();
            for (int length = interfaces.length, i = 0; i < length; ++i) {
                final Class<?> anInterface = interfaces[i];
                // add returns false for an interface already seen, so a shared superinterface (a
                // diamond) is recursed into only once.
                if (interfacesFound.add(anInterface)) {
                    collectInterfaces(anInterface, interfacesFound);
                }
            }
            superClass = superClass.getSuperclass();
        }
    }

    /**
     * Widening ladder used by matchScore; boolean is absent because it widens to nothing.
     */
    private static final Class<?>[] primitiveTypes;

    private static final Map<Class<?>, Class<?>> boxingMap = new HashMap<Class<?>, Class<?>>();

    private static final Map<Class<?>, Class<?>> unboxingMap;

    static {
        primitiveTypes = new Class<?>[] {
                Byte.TYPE,
                Short.TYPE,
                Character.TYPE,
                Integer.TYPE,
                Long.TYPE,
                Float.TYPE,
                Double.TYPE
        };
        boxingMap.put(Boolean.TYPE, Boolean.class);
        boxingMap.put(Byte.TYPE, Byte.class);
        boxingMap.put(Character.TYPE, Character.class);
        boxingMap.put(Short.TYPE, Short.class);
        boxingMap.put(Integer.TYPE, Integer.class);
        boxingMap.put(Long.TYPE, Long.class);
        boxingMap.put(Double.TYPE, Double.class);
        boxingMap.put(Float.TYPE, Float.class);
        // void maps to itself, so the loop below skips it and unboxingMap holds only the eight
        // wrapper types.
        boxingMap.put(Void.TYPE, Void.TYPE);
        unboxingMap = new HashMap<Class<?>, Class<?>>();
        for (Class<?> keyClasses : boxingMap.keySet()) {
            Class<?> valueClasses = boxingMap.get(keyClasses);
            if (!keyClasses.equals(valueClasses)) {
                unboxingMap.put(valueClasses, keyClasses);
            }
        }
    }

    /**
     * Also rejects synthetic members, which getMethods and getConstructors can return.
     */
    static boolean isPublicMember(Member member) {
        return member != null && Modifier.isPublic(member.getModifiers()) && !member.isSynthetic();
    }

    /**
     * Returns true only when this call newly set the flag; null or already-accessible objects give
     * false.
     */
    static boolean trySetAccessible(AccessibleObject object) {
        if (object == null || object.isAccessible()) {
            return false;
        }
        // Method, Constructor and Field implement Member, so the cast holds for them. In the test
        // below, 7 masks PUBLIC, PRIVATE and PROTECTED (1, 2, 4), so zero means package-private: a
        // public method of a package-private class is flagged and true is returned.
        Member memberInfo = (Member) object;
        // public member declared in a package-private class
        if (!object.isAccessible() && Modifier.isPublic(memberInfo.getModifiers())
                && (memberInfo.getDeclaringClass().getModifiers() & 7) == 0) {
            // A SecurityException is swallowed and reported as false.
            try {
                object.setAccessible(true);
                return true;
            } catch (SecurityException e) {
            }
        }
        return false;
    }

    static boolean matchParameterTypes(Class<?>[] argClasses, Class<?>[] paramClasses, boolean allowBox) {
        if (!argCountsMatch(argClasses, paramClasses)) {
            return false;
        }
        if (argClasses == null) {
            argClasses = EMPTY_TYPES;
        }
        if (paramClasses == null) {
            paramClasses = EMPTY_TYPES;
        }
        // The count check above guarantees both arrays have the same length here, so
        // paramClasses[i] is always in range.
        for (int i = 0; i < argClasses.length; i++) {
            if (!isAssignableType(argClasses[i], paramClasses[i], allowBox)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a value of fromClass can be passed where toClass is declared; a null
     * fromClass stands for a null argument.
     */
    private static boolean isAssignableType(Class<?> fromClass, Class<?> toClass, boolean allowBox) {
        if (toClass == null) {
            return false;
        }
        if (fromClass == null) {
            return !toClass.isPrimitive();
        }
        if (allowBox) {
            // Boxing then reference assignability: int to Object boxes to Integer and passes
            // isAssignableFrom below.
            if (fromClass.isPrimitive() && !toClass.isPrimitive()) {
                fromClass = boxingMap.get(fromClass);
                if (fromClass == null) {
                    return false;
                }
            }
            // Unboxing then primitive widening: Integer to long unboxes to int and then passes the
            // int ladder; a non-wrapper such as String unboxes to null and fails.
            if (toClass.isPrimitive() && !fromClass.isPrimitive()) {
                fromClass = unbox(fromClass);
                if (fromClass == null) {
                    return false;
                }
            }
        }
        if (fromClass.equals(toClass)) {
            return true;
        }
        // Primitive widening without boxing, following Java's widening rules; with allowBox false,
        // a primitive argument for a reference parameter stops here with false.
        if (fromClass.isPrimitive()) {
            if (!toClass.isPrimitive()) {
                return false;
            }
            if (Integer.TYPE.equals(fromClass)) {
                return Long.TYPE.equals(toClass)
                        || Float.TYPE.equals(toClass)
                        || Double.TYPE.equals(toClass);
            }
            if (Long.TYPE.equals(fromClass)) {
                return Float.TYPE.equals(toClass) || Double.TYPE.equals(toClass);
            }
            if (Boolean.TYPE.equals(fromClass)) {
                return false;
            }
            if (Double.TYPE.equals(fromClass)) {
                return false;
            }
            if (Float.TYPE.equals(fromClass)) {
                return Double.TYPE.equals(toClass);
            }
            if (Character.TYPE.equals(fromClass)) {
                return Integer.TYPE.equals(toClass)
                        || Long.TYPE.equals(toClass)
                        || Float.TYPE.equals(toClass)
                        || Double.TYPE.equals(toClass);
            }
            if (Short.TYPE.equals(fromClass)) {
                return Integer.TYPE.equals(toClass)
                        || Long.TYPE.equals(toClass)
                        || Float.TYPE.equals(toClass)
                        || Double.TYPE.equals(toClass);
            }
            if (Byte.TYPE.equals(fromClass)) {
                return Short.TYPE.equals(toClass)
                        || Integer.TYPE.equals(toClass)
                        || Long.TYPE.equals(toClass)
                        || Float.TYPE.equals(toClass)
                        || Double.TYPE.equals(toClass);
            }
            return false;
        }
        // Reference types fall back to ordinary subtype checking, e.g. ArrayList to List is true.
        return toClass.isAssignableFrom(fromClass);
    }

    private static Class<?> unbox(Class<?> paramBoxClass) {
        return unboxingMap.get(paramBoxClass);
    }

    /**
     * Returns -1 when leftTypes is the closer fit to argumentTypes, 1 when rightTypes is, and 0 on
     * a tie.
     */
    static int compareMatchScore(Class<?>[] leftTypes, Class<?>[] rightTypes, Class<?>[] argumentTypes) {
        float score1 = matchScore(argumentTypes, leftTypes);
        float score2 = matchScore(argumentTypes, rightTypes);
        if (score1 < score2) {
            return -1;
        }
        if (score2 < score1) {
            return 1;
        }
        return 0;
    }

    /**
     * Sums a per-parameter cost; both arrays must have equal length, which the caller guarantees
     * because only candidates already accepted by matchParameterTypes are scored.
     */
    private static float matchScore(Class<?>[] sourceTypes, Class<?>[] targetTypes) {
        float score = 0.0f;
        for (int i = 0; i < sourceTypes.length; i++) {
            Class<?> left = sourceTypes[i];
            Class<?> right = targetTypes[i];
            if (!right.isPrimitive()) {
                float matchCost = 0.0f;
                // Climbs the argument's superclasses at 1.0 per step until it reaches the
                // parameter type: String to Object costs 1.0, Integer to Object 2.0. Reaching an
                // interface the argument implements costs a flat 0.25 instead, so ArrayList to
                // List costs 0.25.
                while (left != null && !right.equals(left)) {
                    if (right.isInterface() && isAssignableType(left, right, true)) {
                        matchCost += 0.25f;
                        break;
                    }
                    matchCost += 1.0f;
                    left = left.getSuperclass();
                }
                // A null argument, or a walk that never meets the parameter type, adds 1.5.
                if (left == null) {
                    matchCost += 1.5f;
                }
                score += matchCost;
            } else {
                float match = 0.0f;
                // A null argument never reaches this branch, because isAssignableType rejects null
                // for primitive parameters. A boxed argument pays 0.1 for unboxing.
                if (!left.isPrimitive()) {
                    left = unbox(left);
                    match += 0.1f;
                }
                // Each rung climbed on the byte to double ladder adds 0.1: Integer to int costs
                // 0.1 and Integer to long 0.2 (0.1 for unboxing, 0.1 for int to long).
                for (int k = 0; left != right && k < primitiveTypes.length; k++) {
                    if (left == primitiveTypes[k]) {
                        match += 0.1f;
                        if (k < primitiveTypes.length - 1) {
                            left = primitiveTypes[k + 1];
                        }
                    }
                }
                score += match;
            }
        }
        return score;
    }
}
