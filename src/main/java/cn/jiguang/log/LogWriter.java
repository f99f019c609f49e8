/*
 * Declares the ten calls a logging backend must provide. There are five levels, each with and
 * without a throwable, and every call takes a tag string.
 */
package cn.jiguang.log;

public interface LogWriter {

    void verbose(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    void verbose(String tag, String msg, Throwable e);

    void debug(String tag, String msg, Throwable e);

    void info(String tag, String msg, Throwable e);

    void warn(String tag, String msg, Throwable e);

    void error(String tag, String msg, Throwable e);

}
