/*
 * Bundles a context and text so that showing a short toast can be handed off as a Runnable; run()
 * must execute on a thread with a Looper.
 */
package cn.jiguang.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the given message as a short toast.
 */
final class ToastRunnable implements Runnable {
    final Context context;
    final String message;

    ToastRunnable(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
