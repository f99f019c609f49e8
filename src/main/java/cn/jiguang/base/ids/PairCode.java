package cn.jiguang.base.ids;

/**
 * The pair code that the library's caller hands in beside the device id.
 */
public final class PairCode {

    /**
     * Volatile, so a code set on one thread is seen on all. It stays null until set.
     */
    private static volatile String code = null;

    public static void set(String pairCode) {
        code = pairCode;
    }

    public static String get() {
        return code;
    }
}
