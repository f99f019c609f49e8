/*
 * Gives each value type a typed null, so a key can mean "no value" and still keep its type. The
 * type number is the code written for that type. fromType maps a code back to a constant, and
 * forValue picks the null that fits a value's class.
 */
package cn.jiguang.android;

import java.io.Serializable;
import java.util.HashSet;

/**
 * The typed null that ShareValues keeps for a key without a value; its type is the parcel code of the value's type.
 */
enum NullValue {
    SERIALIZABLE(0),
    STRING(1),
    INTEGER(2),
    BOOLEAN(3),
    LONG(4),
    FLOAT(5),
    STRING_SET(6);

    final int type;

    NullValue(int type) {
        this.type = type;
    }

    /**
     * Searches the seven constants in order. An unknown code, e.g. 9, falls back to SERIALIZABLE
     * rather than failing.
     */
    static NullValue fromType(int type) {
        for (NullValue value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return SERIALIZABLE;
    }

    /**
     * A NullValue maps to itself. Any HashSet counts as STRING_SET whatever its element types, and
     * a class not listed here, e.g. Date, gives SERIALIZABLE.
     */
    static NullValue forValue(Serializable value) {
        if (value instanceof NullValue) {
            return (NullValue) value;
        } else if (value instanceof String) {
            return STRING;
        } else if (value instanceof Integer) {
            return INTEGER;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof Long) {
            return LONG;
        } else if (value instanceof Float) {
            return FLOAT;
        } else if (value instanceof HashSet) {
            return STRING_SET;
        }
        return SERIALIZABLE;
    }
}
