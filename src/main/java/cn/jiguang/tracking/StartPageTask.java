package cn.jiguang.tracking;

import android.content.Context;

/**
 * Runs the tracker's page-start work on its worker thread.
 */
final class StartPageTask implements Runnable {
	final PageTracker tracker;
	final Context context;

	StartPageTask(PageTracker tracker, Context context) {
		this.tracker = tracker;
		this.context = context;
	}

	@Override
	public final void run() {
		// The page-start work happens when the task runs, not when it is queued.
		PageTracker.processPageStart(tracker, context);
	}
}
