/*
 * Finds reflective Field objects by class and name, then reads or writes their values. Lookup
 * first walks the class and its superclasses for a declared field, then falls back to public
 * fields on the class's interfaces. Results are cached in a shared map keyed by class and name.
 * getFieldValue and setFieldValue make the field accessible before calling get or set. The strings
 * decoded at class load serve as messages for the Preconditions checks.
 */
package cn.jiguang.reflect;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Field utilities
 */
public final class FieldUtils {

    private static final String[] strings;

    /**
     * The map is shared across threads, and every get and put on it happens inside synchronized
     * (fieldCache).
     */
    private static Map<String, Field> fieldCache = new HashMap<String, Field>();

    static {
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings = decoded;
    }

    // strings are stored XOR-encoded
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by index modulo 5; for example, index 6 uses the
            // case-1 key. Because XOR undoes itself, applying the same loop again restores the
            // input.
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static Field findFieldInternal(Class<?> objectClass, String fieldName, boolean tryCache) {
        Preconditions.check(objectClass != null, strings[2]);
        Preconditions.check(!TextUtils.isEmpty(fieldName), strings[1]);
        Field field = null;
        // The cache key is the class's toString followed by the field name, so the same name on
        // different classes gets separate entries.
        String key = objectClass.toString() + "" + fieldName;
        synchronized (fieldCache) {
            field = fieldCache.get(key);
        }
        // A cached null is treated as a miss, so names that were not found are searched again on
        // every call.
        if (field != null) {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return field;
        }
        Class<?> tmp = objectClass;
        // getDeclaredField sees fields of any visibility but only on the exact class, so the loop
        // climbs getSuperclass until it reaches null. The first match, the most derived one, is
        // returned and shadows same-named fields higher up.
        while (tmp != null) {
            try {
                field = tmp.getDeclaredField(fieldName);
                if (!Modifier.isPublic(field.getModifiers())) {
                    field.setAccessible(true);
                }
                synchronized (fieldCache) {
                    fieldCache.put(key, field);
                }
                return field;
            } catch (NoSuchFieldException e) {
                tmp = tmp.getSuperclass();
            }
        }
        field = null;
        // Interface fields are public, so getField is used here. If several interfaces yield a
        // field, the check requires that they are all the same Field, and fieldName and
        // objectClass are passed as message arguments.
        for (Class<?> type : TypeUtils.getAllInterfaces(objectClass)) {
            try {
                Field tmpField = type.getField(fieldName);
                Preconditions.check(field == null || field.equals(tmpField), strings[0], fieldName, objectClass);
                field = tmpField;
            } catch (NoSuchFieldException e) {
            }
        }
        // The interface result is cached as well, even when it is null.
        synchronized (fieldCache) {
            fieldCache.put(key, field);
        }
        return field;
    }

    public static Field findField(Class<?> objectClass, String fieldName) {
        return findFieldInternal(objectClass, fieldName, true);
    }

    public static Object getFieldValue(Field field, Object obj) throws IllegalAccessException {
        Preconditions.check(field != null, strings[3]);
        // Inaccessible fields are opened with setAccessible before the read. Fields already
        // accessible go through TypeUtils.trySetAccessible instead.
        if (!field.isAccessible()) {
            field.setAccessible(true);
        } else {
            TypeUtils.trySetAccessible(field);
        }
        return field.get(obj);
    }

    public static void setFieldValue(Field field, Object obj, Object newValue) throws IllegalAccessException {
        Preconditions.check(field != null, strings[3]);
        if (!field.isAccessible()) {
            field.setAccessible(true);
        } else {
            TypeUtils.trySetAccessible(field);
        }
        field.set(obj, newValue);
    }

}
