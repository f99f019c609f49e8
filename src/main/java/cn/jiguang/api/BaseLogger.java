/*
 * Gives subclasses one set of v/d/i/w/e methods. Each writes through the LogWriter created with
 * the instance, logs under the subclass's common tag, and puts the caller's tag in brackets before
 * the message. Subclasses supply only getCommonTag, which is called again on every log call. The
 * doubled-letter methods delegate to the single-letter ones, so overriding a single-letter method
 * changes both.
 */
package cn.jiguang.api;

import cn.jiguang.log.AndroidLogger;
import cn.jiguang.log.LogWriter;

/**
 * Writes through Android's log under the common tag, with the caller's tag in the message.
 * A doubled letter logs at the same level as the single one.
 */
public abstract class BaseLogger {

    private final LogWriter logger = new AndroidLogger();

    public abstract String getCommonTag();

    /**
     * E.g. tag "Net" and msg "timeout" become "[Net] timeout". A null tag or msg is joined as the
     * text "null".
     */
    private static String format(String tag, String msg) {
        return "[" + tag + "] " + msg;
    }

    public void v(String tag, String msg) {
        logger.verbose(getCommonTag(), format(tag, msg));
    }

    public void vv(String tag, String msg) {
        v(tag, msg);
    }

    public void d(String tag, String msg) {
        logger.debug(getCommonTag(), format(tag, msg));
    }

    public void dd(String tag, String msg) {
        d(tag, msg);
    }

    public void i(String tag, String msg) {
        logger.info(getCommonTag(), format(tag, msg));
    }

    public void ii(String tag, String msg) {
        i(tag, msg);
    }

    public void w(String tag, String msg) {
        logger.warn(getCommonTag(), format(tag, msg));
    }

    public void ww(String tag, String msg) {
        w(tag, msg);
    }

    public void e(String tag, String msg) {
        logger.error(getCommonTag(), format(tag, msg));
    }

    public void ee(String tag, String msg) {
        e(tag, msg);
    }

    /**
     * The Throwable overloads pass the exception to the writer alongside the same bracketed
     * message.
     */
    public void v(String tag, String msg, Throwable e) {
        logger.verbose(getCommonTag(), format(tag, msg), e);
    }

    public void d(String tag, String msg, Throwable e) {
        logger.debug(getCommonTag(), format(tag, msg), e);
    }

    public void i(String tag, String msg, Throwable e) {
        logger.info(getCommonTag(), format(tag, msg), e);
    }

    public void w(String tag, String msg, Throwable e) {
        logger.warn(getCommonTag(), format(tag, msg), e);
    }

    public void ww(String tag, String msg, Throwable e) {
        w(tag, msg, e);
    }

    public void e(String tag, String msg, Throwable e) {
        logger.error(getCommonTag(), format(tag, msg), e);
    }

    public void ee(String tag, String msg, Throwable e) {
        e(tag, msg, e);
    }
}
