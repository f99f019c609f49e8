package cn.jiguang.reflect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public final class TypeUtils {
    static final Object[] EMPTY_ARGS = new Object[0];
    static final Class<?>[] EMPTY_TYPES = new Class[0];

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
                if (interfacesFound.add(anInterface)) {
                    collectInterfaces(anInterface, interfacesFound);
                }
            }
            superClass = superClass.getSuperclass();
        }
    }
}
