/*
 * Finds and calls public static methods and public constructors by reflection, choosing among
 * overloads from the argument values or given types. invokeStatic and newInstance turn null or
 * empty inputs into empty arrays, then ask findMethod or findConstructor. Those first try an exact
 * signature lookup, otherwise scan the public members, keep the ones whose parameters accept the
 * arguments under TypeUtils' boxing and widening rules, and pick the lowest match score. A public
 * method found on a non-public class is swapped for the same signature on a public interface or
 * superclass. Found methods are memoised in methodCache, shared static state that is locked on the
 * map itself; constructors are not cached.
 */
package cn.jiguang.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class ReflectUtils {
    /**
     * Keyed by class, method name and parameter-type text. Every read and write synchronizes on
     * this map, so it must exist, which the static initializer ensures, before any lookup runs.
     */
    private static Map<String, Method> methodCache;

    /**
     * Five text entries filled by the static initializer and used to build the exception and
     * precondition messages below.
     */
    private static final String[] strings;

    /**
     * Walks up from the direct superclass, skipping non-public ones, and asks the first public
     * ancestor for a public method with this exact signature; getMethod there also searches that
     * ancestor's own supertypes.
     */
    private static Method findSuperMethod(Class<?> type, String name, Class<?>... paramTypes) {
        Class<?> superClass = type.getSuperclass();
        for (; superClass != null; superClass = superClass.getSuperclass()) {
            if (!Modifier.isPublic(superClass.getModifiers())) {
                continue;
            }
            try {
                return superClass.getMethod(name, paramTypes);
            } catch (NoSuchMethodException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Checks the interfaces of type and of each of its superclasses, in declaration order, for a
     * public interface that declares this signature. When an interface lacks it, the recursive
     * call searches that interface's own superinterfaces (its getSuperclass is null, so only
     * getInterfaces is walked). The first hit wins.
     */
    private static Method findInterfaceMethod(Class<?> type, String name, Class<?>... paramTypes) {
        for (Class<?> superClass = type; superClass != null; superClass = superClass.getSuperclass()) {
            Class<?>[] interfaces = superClass.getInterfaces();
            for (Class<?> anInterface : interfaces) {
                if (!Modifier.isPublic(anInterface.getModifiers())) {
                    continue;
                }
                try {
                    return anInterface.getDeclaredMethod(name, paramTypes);
                } catch (NoSuchMethodException e) {
                    Method method = findInterfaceMethod(anInterface, name, paramTypes);
                    if (null != method) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the public method named name that best accepts paramTypes, or null when none does.
     */
    private static Method findMethod(final Class<?> type, final String name, Class<?>... paramTypes) {
        // Cache key built from the class, the method name and the parameter types
        final StringBuilder methodKeyBuilder = new StringBuilder();
        // For example, class p.Foo, name run and one String parameter give the key "class
        // p.Foorunclass java.lang.String".
        methodKeyBuilder.append(type.toString()).append("").append(name);
        if (paramTypes != null && paramTypes.length > 0) {
            for (Class<?> pType : paramTypes) {
                methodKeyBuilder.append(pType).append("");
            }
        } else {
            // A null or empty parameter list appends Void's class text, so a zero-argument key
            // still ends with a type and differs from a bare name.
            methodKeyBuilder.append(Void.class.toString());
        }
        String methodKey = methodKeyBuilder.toString();
        // A cached hit is marked accessible again because trySetAccessible only flags members of
        // package-private classes, so a stored method may still be unflagged.
        synchronized (methodCache) {
            Method cachedMethod = methodCache.get(methodKey);
            if (cachedMethod != null) {
                if (!cachedMethod.isAccessible()) {
                    cachedMethod.setAccessible(true);
                }
                return cachedMethod;
            }
        }
        final Method method;
        try {
            // An exact lookup matches only identical declared types, so an Integer argument misses
            // an int parameter and falls through to the scan below.
            method = type.getMethod(name, paramTypes);
            TypeUtils.trySetAccessible(method);
            synchronized (methodCache) {
                methodCache.put(methodKey, method);
            }
            return method;
        } catch (NoSuchMethodException ex) {
            // No exact match: pick the most specific compatible public method
            Method resMethod = null;
            Method[] publicMethods = type.getMethods();
            for (Method publicMethod : publicMethods) {
                if (!publicMethod.getName().equals(name)
                        || !TypeUtils.matchParameterTypes(paramTypes, publicMethod.getParameterTypes(), true)) {
                    continue;
                }
                Method tmpMethod = null;
                // A public method declared in a non-public class is replaced by the same signature
                // on a public interface first, then on a public superclass; if neither has it, the
                // candidate is dropped.
                if (TypeUtils.isPublicMember(publicMethod)) {
                    Class<?> realClass = publicMethod.getDeclaringClass();
                    if (!Modifier.isPublic(realClass.getModifiers())) {
                        String tmpName = publicMethod.getName();
                        Class<?>[] pTypes = publicMethod.getParameterTypes();
                        tmpMethod = findInterfaceMethod(realClass, tmpName, pTypes);
                        if (null == tmpMethod) {
                            tmpMethod = findSuperMethod(realClass, tmpName, pTypes);
                        }
                    } else {
                        tmpMethod = publicMethod;
                    }
                }
                if (tmpMethod != null) {
                    // Only a strictly lower score replaces the current best, so on a tie the
                    // earlier method in getMethods order stays. For an Integer argument, f(int)
                    // scores 0.1, f(long) 0.2 and f(Object) 2.0, so f(int) is chosen.
                    if (resMethod == null || (TypeUtils.compareMatchScore(tmpMethod.getParameterTypes(),
                            resMethod.getParameterTypes(), paramTypes) < 0)) {
                        resMethod = tmpMethod;
                    }
                }
            }
            if (resMethod != null) {
                TypeUtils.trySetAccessible(resMethod);
            }
            synchronized (methodCache) {
                methodCache.put(methodKey, resMethod);
            }
            return resMethod;
        }
    }

    /**
     * Parameter types come from the runtime classes of params, so values arrive boxed (an int
     * argument is seen as Integer) and a null argument gives a null type that matches any
     * reference parameter. The method is invoked with a null receiver, so only static methods can
     * succeed; a missing method raises NoSuchMethodException.
     */
    public static Object invokeStatic(final Class type, final String name, final Object... params)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?>[] paramTypes = TypeUtils.orEmptyTypes(TypeUtils.toTypes(TypeUtils.orEmptyArgs(params)));
        Object[] paramArgs = TypeUtils.orEmptyArgs(params);
        Method method = findMethod(type, name, paramTypes);
        if (method == null) {
            throw new NoSuchMethodException(strings[2] + name + strings[1] + type.getName());
        }
        return method.invoke(null, paramArgs);
    }

    /**
     * Unlike invokeStatic, the caller supplies paramTypes, so a constructor is chosen by declared
     * types rather than argument values; null params or paramTypes count as empty. Exceptions
     * thrown by the constructor body arrive wrapped in InvocationTargetException.
     */
    public static <T> T newInstance(
            final Class<T> type, final Object[] params, final Class<?>[] paramTypes)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        Object[] paramArgs = TypeUtils.orEmptyArgs(params);
        Class<?>[] paramClazzes = TypeUtils.orEmptyTypes(paramTypes);
        Constructor<T> constructor = findConstructor(type, paramClazzes);
        if (null == constructor) {
            throw new NoSuchMethodException(strings[0] + type.getName());
        }
        return constructor.newInstance(paramArgs);
    }

    /**
     * Follows the same plan as findMethod without caching: an exact getConstructor lookup,
     * otherwise a ranked scan of public constructors. Returns null when none fits and throws
     * IllegalArgumentException for a null type.
     */
    private static <T> Constructor<T> findConstructor(
            final Class<T> type, final Class<?>... paramTypes) {
        Preconditions.check(type != null, strings[3]);
        try {
            Constructor<T> constructor = type.getConstructor(paramTypes);
            TypeUtils.trySetAccessible(constructor);
            return constructor;
        } catch (NoSuchMethodException ex) {
            Constructor<T> resConstructor = null;
            Constructor<?>[] constructors = type.getConstructors();
            for (Constructor<?> tmpConstructor : constructors) {
                if (!TypeUtils.matchParameterTypes(paramTypes, tmpConstructor.getParameterTypes(), true)) {
                    continue;
                }
                @SuppressWarnings("unchecked") final Constructor<T> subConstructor = (Constructor<T>) tmpConstructor;
                Preconditions.check(subConstructor != null, strings[4]);
                Constructor<T> constructor = null;
                // getConstructors already returns only public constructors, so this test mainly
                // excludes synthetic ones.
                if (TypeUtils.isPublicMember(subConstructor)) {
                    // The declaring class and all its enclosing classes must be public
                    Class<?> declaringClass = subConstructor.getDeclaringClass();
                    Class<?> cursor = declaringClass;
                    boolean matches = true;
                    // Stops at the first non-public class in the chain; a public nested class
                    // inside a package-private outer class therefore fails and its constructors
                    // are skipped.
                    while (cursor != null && matches) {
                        matches = matches && Modifier.isPublic(cursor.getModifiers());
                        cursor = cursor.getEnclosingClass();
                    }
                    if (matches) {
                        constructor = subConstructor;
                    }
                }
                if (null != constructor) {
                    TypeUtils.trySetAccessible(constructor);
                    // The same tie rule as in findMethod: a candidate must score strictly lower to
                    // replace the current best.
                    if (resConstructor == null || (TypeUtils.compareMatchScore(
                            constructor.getParameterTypes(),
                            resConstructor.getParameterTypes(),
                            paramTypes) < 0)) {
                        resConstructor = constructor;
                    }
                }
            }
            return resConstructor;
        }
    }

    static {
        // Decodes the obfuscated string table
        String[] str = new String[5];
        int j = 0;
        String s2 = "";
        int i = -1;
        String[] strArray2 = str;
        // Each pass of the outer loop transforms s2 and stores the result at index j. The switch
        // on the previous pass number i, starting at -1, advances j through 0 to 4 and assigns
        // strings after the fifth entry.
        a: while (true) {
            int n = i;
            char[] c1 = s2.toCharArray();
            int n4 = c1.length;
            int n3 = 0;
            int n5;
            if (n4 == 1) n5 = 0;
            else n5 = 1;
            // n5 alternates, so each character is XORed with a key that repeats every five
            // positions before the length check ends the pass; a one-character string takes the
            // XOR branch first.
            while (true) {
                if (n5 == 0) {
                    c1[n3] = (char) (c1[n3] ^
                            (n3 % 5 == 0 ? 22 : (n3 % 5 == 1 ? 106 : (n3 % 5 == 2 ? 4 : (n3 % 5 == 3 ? 26 : 85)))));
                    n3++;
                    n5 = 1;
                    continue;
                }
                if (n4 <= n3) {
                    String s3 = new String(c1).intern();
                    switch (n) {
                        default:
                            strArray2[j] = s3;
                            strArray2 = str;
                            j = 1;
                            s2 = "";
                            i = 0;
                            continue a;
                        case 0:
                            strArray2[j] = s3;
                            strArray2 = str;
                            j = 2;
                            s2 = "";
                            i = 1;
                            continue a;
                        case 1:
                            strArray2[j] = s3;
                            strArray2 = str;
                            j = 3;
                            s2 = "";
                            i = 2;
                            continue a;
                        case 2:
                            strArray2[j] = s3;
                            strArray2 = str;
                            j = 4;
                            s2 = "";
                            i = 3;
                            continue a;
                        case 3:
                            strArray2[j] = s3;
                            strings = str;
                            break a;
                    }
                }
                n5 = 0;
            }
        }
        // Created last, but still during class initialization, so findMethod's locking always has
        // a map to synchronize on.
        methodCache = new HashMap<String, Method>();
    }
}
