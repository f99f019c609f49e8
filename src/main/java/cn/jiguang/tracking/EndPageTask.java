package cn.jiguang.tracking;

import android.content.Context;

/**
 * Saves the tracker's page records on its worker thread.
 */
final class EndPageTask implements Runnable {
	/**
	 * Holds the tracker and context until the worker thread reaches this task.
	 */
	final PageTracker tracker;
	final Context context;

	EndPageTask(PageTracker tracker, Context context) {
		this.tracker = tracker;
		this.context = context;
	}

	@Override
	public final void run() {
		// Saving happens when the task runs, not when it is queued.
		PageTracker.savePageRecords(tracker, context);
	}
}
