/*
 * Persists three kinds of data in one private SharedPreferences file. readJson and writeJson keep
 * named JSON objects as their JSON text. report appends entries to a queue of pending reports kept
 * under one key. recordSize keeps a single int. Nothing here reads the queue back or clears it.
 */
package cn.jiguang.wakeup;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps JSON records and the reports pending upload in a SharedPreferences file of its own.
 * The upload itself is not in this code.
 */
public final class AppReporter {

    private static final String PREFS_NAME = "cn.jiguang.reports";
    private static final String PENDING_KEY = "pending_reports";
    private static final String SIZE_KEY = "record_size";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives null both when the name was never written and when its stored text is not valid JSON,
     * so callers cannot tell the two apart.
     */
    public static JSONObject readJson(Context context, String name) {
        String stored = prefs(context).getString(name, null);
        if (stored == null) {
            return null;
        }
        try {
            return new JSONObject(stored);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void writeJson(Context context, String name, JSONObject json) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Writing null removes the entry, so the next readJson for that name gives null.
        if (json == null) {
            editor.remove(name);
        } else {
            editor.putString(name, json.toString());
        }
        editor.apply();
    }

    /**
     * Reads the queue, appends and writes it back under the class lock, so two concurrent report
     * calls do not drop each other's entries. E.g. stored [a] plus [b, c] gives [a, b, c]. Stored
     * text that fails to parse is replaced by an empty queue, which drops whatever it held.
     */
    public static synchronized void report(Context context, JSONArray reports) {
        SharedPreferences prefs = prefs(context);
        JSONArray pending;
        try {
            pending = new JSONArray(prefs.getString(PENDING_KEY, "[]"));
        } catch (JSONException e) {
            pending = new JSONArray();
        }
        for (int i = 0; i < reports.length(); i++) {
            pending.put(reports.opt(i));
        }
        prefs.edit().putString(PENDING_KEY, pending.toString()).apply();
    }

    public static void recordSize(Context context, int size) {
        prefs(context).edit().putInt(SIZE_KEY, size).apply();
    }
}
