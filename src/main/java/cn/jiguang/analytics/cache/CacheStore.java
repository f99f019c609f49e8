/*
 * Stores longs and strings in a private SharedPreferences file through one shared instance. Every
 * call takes a Context to open the file, so the store holds no Context of its own. Writes use
 * apply, so they return before the value reaches disk, but a later read in the same process
 * already sees it.
 */
package cn.jiguang.analytics.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small values in a SharedPreferences file of its own.
 */
public final class CacheStore {

    private static final String PREFS_NAME = "cn.jiguang.cache";

    /**
     * Built eagerly. The class keeps no state, so the instance only gives callers a shared handle.
     */
    private static final CacheStore instance = new CacheStore();

    public static CacheStore getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public final void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public final long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public final void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public final String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }
}
