/*
 * Gives two identifiers for the running install: the secure-settings ANDROID_ID and the app's
 * package name. Both are read from the Context on each call.
 */
package cn.jiguang.util;

import android.content.Context;
import android.provider.Settings;

public final class IdHelper {

    /** The device's ANDROID_ID. */
    public static String getPrimaryId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The app's package name. */
    public static String getSecondaryId(Context context) {
        return context.getPackageName();
    }
}
