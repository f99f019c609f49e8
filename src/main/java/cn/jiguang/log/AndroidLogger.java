/*
 * Implements LogWriter by passing every call straight to android.util.Log. Each level maps to its
 * matching Log method, and the tag, message and optional throwable are handed over unchanged.
 */
package cn.jiguang.log;

import android.util.Log;

public final class AndroidLogger implements LogWriter {

    @Override
    public final void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public final void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public final void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public final void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public final void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The overloads that take a throwable hand it to Log, which appends the throwable's stack
     * trace to the message in the platform log.
     */
    @Override
    public final void verbose(String tag, String msg, Throwable e) {
        Log.v(tag, msg, e);
    }

    @Override
    public final void debug(String tag, String msg, Throwable e) {
        Log.d(tag, msg, e);
    }

    @Override
    public final void info(String tag, String msg, Throwable e) {
        Log.i(tag, msg, e);
    }

    @Override
    public final void warn(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    @Override
    public final void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

}
