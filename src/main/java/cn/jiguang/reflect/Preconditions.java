/*
 * Throws IllegalArgumentException with a String.format message built from errorMsg and errorArgs
 * whenever expression is false.
 */
package cn.jiguang.reflect;

final class Preconditions {
    static void check(final boolean expression, final String errorMsg, final Object... errorArgs)
            throws IllegalArgumentException {
        if (!expression) {
            throw new IllegalArgumentException(String.format(errorMsg, errorArgs));
        }
    }
}
