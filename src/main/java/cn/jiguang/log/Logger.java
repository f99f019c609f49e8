/*
 * Gives callers static logging entry points that all forward to one shared BaseLogger, a
 * DefaultLogger created at class load. Each plain method calls the one-letter method of the same
 * level, and each Alt method calls the doubled-letter one. Only warn and error have Alt forms that
 * take a throwable.
 */
package cn.jiguang.log;

import cn.jiguang.api.BaseLogger;

public final class Logger {

    /**
     * The field is not final, but nothing in this class reassigns it, so every forwarding call
     * here reaches the same DefaultLogger instance.
     */
    private static BaseLogger logger = new DefaultLogger();

    public static void verbose(String tag, String msg) {
        logger.v(tag, msg);
    }

    public static void verboseAlt(String tag, String msg) {
        logger.vv(tag, msg);
    }

    public static void debug(String tag, String msg) {
        logger.d(tag, msg);
    }

    public static void debugAlt(String tag, String msg) {
        logger.dd(tag, msg);
    }

    public static void info(String tag, String msg) {
        logger.i(tag, msg);
    }

    public static void infoAlt(String tag, String msg) {
        logger.ii(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logger.w(tag, msg);
    }

    public static void warnAlt(String tag, String msg) {
        logger.ww(tag, msg);
    }

    public static void error(String tag, String msg) {
        logger.e(tag, msg);
    }

    public static void errorAlt(String tag, String msg) {
        logger.ee(tag, msg);
    }

    /**
     * The throwable overloads pass the exception through untouched, alongside the tag and message,
     * to the matching one-letter method.
     */
    public static void verbose(String tag, String msg, Throwable e) {
        logger.v(tag, msg, e);
    }

    public static void debug(String tag, String msg, Throwable e) {
        logger.d(tag, msg, e);
    }

    public static void info(String tag, String msg, Throwable e) {
        logger.i(tag, msg, e);
    }

    public static void warn(String tag, String msg, Throwable e) {
        logger.w(tag, msg, e);
    }

    public static void warnAlt(String tag, String msg, Throwable e) {
        logger.ww(tag, msg, e);
    }

    public static void error(String tag, String msg, Throwable e) {
        logger.e(tag, msg, e);
    }

    public static void errorAlt(String tag, String msg, Throwable e) {
        logger.ee(tag, msg, e);
    }

}
