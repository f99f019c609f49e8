/*
 * Records how long each page or activity stays in the foreground and turns those times into
 * session reports. Start calls stamp startTime and hand a StartPageTask to a single-thread
 * executor. End calls append a ProcessEntry with the duration in seconds and hand an EndPageTask
 * to it. processPageStart decides from the gap since the last end whether a new session begins,
 * and if so it sends a session object plus any cached records. savePageRecords persists the end
 * time and rewrites the cached record json. records and cachedJson are shared between caller
 * threads and the executor and are guarded by lock, while running, pageName and the times are not.
 */
package cn.jiguang.tracking;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.analytics.cache.CacheStore;
import cn.jiguang.base.ids.PairCode;
import cn.jiguang.base.info.DeviceInfo;
import cn.jiguang.wakeup.AppReporter;
import cn.jiguang.log.Logger;
import cn.jiguang.util.HashUtils;
import cn.jiguang.util.IdHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageTracker {
	/**
	 * volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile PageTracker instance = null;
	/**
	 * A single worker thread runs queued start and end tasks one at a time, in the order they were
	 * submitted.
	 */
	private ExecutorService executor;

	private String pageName;
	String sessionId;
	ArrayList<ProcessEntry> records;
	/**
	 * Session gap in seconds; it is multiplied by 1000 before comparison with millisecond
	 * differences, so 30 means 30000 ms.
	 */
	long timeoutSeconds;
	long startTime;
	long endTime;
	/**
	 * Set by processPageStart; savePageRecords merges saved entries only when this is false.
	 */
	boolean shouldReport;
	/**
	 * The first processPageStart compares against the persisted end time instead of the in-memory
	 * endTime.
	 */
	boolean firstCall;
	/**
	 * Saved entries are merged into records at most once per instance.
	 */
	boolean notLoaded;

	// whether a page is currently being recorded
	private boolean running;

	/**
	 * Set on the first tracked resume and never reset here.
	 */
	public static boolean activityMode = false;

	public static boolean pageMode = false;

	// tracking switch
	private boolean enabled;

	/**
	 * Set only by onActivityPause; savePageRecords falls back to it when no start time has been
	 * stored.
	 */
	long lastSavedStart = 0L;

	private WeakReference<JSONObject> cachedJsonRef = null;
	JSONObject cachedJson = null;
	/**
	 * Guards records and cachedJson against concurrent use by callers and the executor thread.
	 */
	final Object lock;

	// string table, XOR-decoded once when the class loads
	static final String[] TEXTS;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		// Each character is XORed with one of five keys chosen by its position modulo 5, so
		// positions 0 and 5 share a key; intern lets equal results share one instance.
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int index = 0;
			while (index < chars.length) {
				int key;
				switch (index % 5) {
				case 0:
					key = 59;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 43;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			decoded[n] = new String(chars).intern();
		}
		TEXTS = decoded;
	}

	private PageTracker() {
		this.executor = Executors.newSingleThreadExecutor();
		this.pageName = null;
		this.sessionId = null;
		this.records = new ArrayList<>();
		this.timeoutSeconds = 30L;
		this.startTime = 0L;
		this.endTime = 0L;
		this.shouldReport = false;
		this.firstCall = true;
		this.notLoaded = true;
		this.running = false;
		this.enabled = true;

		this.lastSavedStart = 0;
		this.lock = new Object();
	}

	/**
	 * The inner null check stops two threads that both saw null from building two instances.
	 */
	public static PageTracker getInstance() {
		if (instance == null) {
			synchronized (PageTracker.class) {
				if (instance == null) {
					instance = new PageTracker();
				}
			}
		}
		return instance;
	}

	public final void startPage(final Context context, final String pageName) {
		// A second start while running is ignored, so the first page keeps its startTime.
		if (running) {
			Logger.debug(TEXTS[1], TEXTS[0]);
			return;
		}

		running = true;
		this.pageName = pageName;
		startTime = System.currentTimeMillis();

		try {
			executor.execute(new StartPageTask(this, context));
		} catch (Exception e) {
		}
	}

	public final void endPage(final Context context, final String pageName) {
		if (!running) {
			Logger.debug(TEXTS[1], TEXTS[10]);
			return;
		}

		// running is cleared before the name check, so a mismatched end still stops recording and
		// that page's duration is dropped.
		running = false;
		if ((this.pageName == null) || (!this.pageName.equals(pageName))) {
			Logger.warnAlt(TEXTS[1], TEXTS[11]);
			return;
		}
		endTime = System.currentTimeMillis();
		// Integer division truncates, so 2999 ms becomes 2 seconds.
		long duration = (endTime - startTime) / 1000;
		ProcessEntry processEntry = new ProcessEntry(this.pageName, duration);
		synchronized (lock) {
			records.add(processEntry);
		}
		try {
			executor.execute(new EndPageTask(this, context));
		} catch (Exception e) {
		}
	}

	public final void onActivityResume(final Context context) {
		if (!canTrack(context, TEXTS[3])) {
			return;
		}
		activityMode = true;
		if (running) {
			Logger.debug(TEXTS[1], TEXTS[2]);
			return;
		}
		running = true;
		startTime = System.currentTimeMillis();
		// The activity's class name is the page name, so only a pause from the same class records
		// a duration.
		this.pageName = context.getClass().getName();

		try {
			executor.execute(new StartPageTask(this, context));
		} catch (Exception e) {
		}
	}

	public final void onActivityPause(final Context context) {
		if (!canTrack(context, TEXTS[8])) {
			return;
		}
		// A pause sets pageMode, not activityMode.
		pageMode = true;
		if (!running) {
			Logger.debug(TEXTS[1], TEXTS[9]);
			return;
		}
		running = false;
		if ((this.pageName == null) || (!this.pageName.equals(context.getClass().getName()))) {
			Logger.warn(TEXTS[1], TEXTS[7]);
			return;
		}
		endTime = System.currentTimeMillis();
		long duration = (endTime - startTime) / 1000;
		ProcessEntry processEntry = new ProcessEntry(this.pageName, duration);
		synchronized (lock) {
			records.add(processEntry);
		}

		this.lastSavedStart = startTime;

		try {
			executor.execute(new EndPageTask(this, context));
		} catch (Exception e) {
		}
	}

	/**
	 * Records the running page's elapsed time without clearing running or pageName, so a later
	 * matching end adds a second entry measured from the same startTime.
	 */
	public final void savePending(final Context context) {
		try {
			if ((this.pageName == null) || (!this.running)) {
				return;
			}
			this.endTime = System.currentTimeMillis();

			long duration = (this.endTime - this.startTime) / 1000L;
			ProcessEntry processEntry = new ProcessEntry(this.pageName, duration);
			synchronized (this.lock) {
				this.records.add(processEntry);
			}
			try {
				this.executor.execute(new EndPageTask(this, context));
			} catch (Exception e) {
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Returns false, with a warning, when tracking is off, the context is null or it is an
	 * Application; the method name is added to the last warning.
	 */
	private boolean canTrack(Context context, String method) {
		if (!enabled) {
			Logger.warn(TEXTS[1], TEXTS[20]);
			return false;
		}
		if (context == null) {
			Logger.warn(TEXTS[1], TEXTS[21]);
			return false;
		}
		if ((context instanceof Application)) {
			Logger.warnAlt(TEXTS[1], TEXTS[22] + method);
			return false;
		}
		return true;
	}

	private static void putPairCode(JSONObject jsonObject) throws JSONException {
		String pairCode = PairCode.get();
		String firstPart = pairCode.split("")[0];
		String secondPart = pairCode.split("")[1];
		jsonObject.put(TEXTS[4], firstPart);
		jsonObject.put(TEXTS[5], secondPart);
	}

	private JSONObject buildReportJson(final Context context, final long timestamp) {
		// startTime and the session id are stored before the device check, so they persist even
		// when null is returned.
		CacheStore.getInstance().putLong(context, TEXTS[15], this.startTime);
		StringBuilder value = new StringBuilder();
		String uid;
		if (!TextUtils.isEmpty(uid = IdHelper.getPrimaryId(context))) {
			value.append(uid);

		}

		if (!TextUtils.isEmpty(uid = IdHelper.getSecondaryId(context))) {
			value.append(uid);
		}

		value.append(timestamp);

		// The hash input is the primary id, then the secondary id, each only if non-empty, then
		// the timestamp: ids "a" and "b" at 1000 give "ab1000".
		sessionId = HashUtils.hash(value.toString());

		CacheStore.getInstance().putString(context, TEXTS[18], sessionId);


		JSONObject jsonObject = new JSONObject();
		try {
			if (!DeviceInfo.isAvailable()) {
				Logger.info(TEXTS[1], TEXTS[28]);

				return null;
			}

			putPairCode(jsonObject);

			jsonObject.put(TEXTS[17], DeviceInfo.getDeviceId());


			jsonObject.put(TEXTS[18], sessionId);


			jsonObject.put(TEXTS[27], TEXTS[29]);

			return jsonObject;

		} catch (JSONException e) {
		}
		return null;
	}

	final JSONObject loadCachedJson(final Context context) {
		// A null read is not cached, so the next call reads storage again.
		if (cachedJson == null) {
			cachedJson = AppReporter.readJson(context, TEXTS[6]);
		}
		return cachedJson;
	}

	// decides whether a new session starts; if so, reports it together with the cached page records
	static void processPageStart(PageTracker tracker, Context context) {
		if (!DeviceInfo.isAvailable()) {
			Logger.info(TEXTS[1], TEXTS[26]);
			return;
		}
		boolean report = true;
		if (tracker.firstCall) {
			tracker.firstCall = false;
			Logger.debug(TEXTS[1], TEXTS[23]);
			// A missing end time (-1) leaves report true. With a 30 s timeout, an end at 10000 and
			// a start at 35000, the 25000 ms gap continues the session.
			long lastEnd = CacheStore.getInstance().getLong(context, TEXTS[16], -1L);
			long interval = tracker.startTime - lastEnd;
			if (lastEnd != -1L && interval <= tracker.timeoutSeconds * 1000L) {
				report = false;
			}
		} else if (tracker.startTime - tracker.endTime <= tracker.timeoutSeconds * 1000L) {
			report = false;
		}
		tracker.shouldReport = report;
		if (tracker.shouldReport) {
			Logger.debug(TEXTS[1], TEXTS[25]);
			JSONArray reports = new JSONArray();
			JSONObject sessionJson;
			if ((sessionJson = tracker.buildReportJson(context, tracker.startTime)) != null) {
				reports.put(sessionJson);
			}
			JSONObject cached;
			synchronized (tracker.lock) {
				// Under lock the cached records are tagged, then cleared from storage, memory and
				// records, so they are not sent again; the local reference still holds them for
				// sending.
				if ((cached = tracker.loadCachedJson(context)) != null && cached.length() > 0) {
					try {
						cached.put(TEXTS[27], TEXTS[24]);
						cached.put(TEXTS[17], DeviceInfo.getDeviceId());
					} catch (Exception e) {
					}
					AppReporter.writeJson(context, TEXTS[6], null);
					tracker.cachedJson = null;
					tracker.records = new ArrayList<>();
				}
			}
			if (cached != null && cached.length() > 0) {
				reports.put(cached);
			}
			AppReporter.report(context, reports);
			return;
		}
		// When the session continues, the persisted session id is reused.
		tracker.sessionId = CacheStore.getInstance().getString(context, TEXTS[18], null);
	}

	// stores the end time and writes the collected page records into the cached json
	static void savePageRecords(PageTracker tracker, Context context) {
		if (context != null) {
			synchronized (tracker.lock) {
				// This key is the end time that the first processPageStart reads back.
				CacheStore.getInstance().putLong(context, TEXTS[16], tracker.endTime);
				CacheStore.getInstance().putLong(context, TEXTS[19], tracker.endTime);
				if (tracker.notLoaded) {
					tracker.notLoaded = false;
					JSONArray savedEntries;
					// Saved entries are merged only when the session continues; a report has
					// already cleared them.
					if (!tracker.shouldReport && tracker.loadCachedJson(context) != null
							&& (savedEntries = tracker.loadCachedJson(context).optJSONArray(TEXTS[14])) != null) {
						// saved records go before the ones collected in memory
						ArrayList<ProcessEntry> merged = new ArrayList<>();
						for (int index = 0; index < savedEntries.length(); index++) {
							try {
								JSONObject entryJson;
								Iterator<String> keys;
								if ((entryJson = savedEntries.optJSONObject(index)) != null && (keys = entryJson.keys()).hasNext()) {
									String name = keys.next();
									long duration = entryJson.getLong(name);
									merged.add(new ProcessEntry(name, duration));
								}
							} catch (Exception e) {
								Logger.error(TEXTS[1], e.getMessage());
							}
						}
						// Saved entries go first, then those collected in memory.
						merged.addAll(tracker.records);
						tracker.records = new ArrayList<>();
						tracker.records.addAll(merged);
					}
				}
				JSONObject json;
				if ((json = tracker.loadCachedJson(context)) == null) {
					json = new JSONObject();
				}
				JSONArray entries = new JSONArray();
				for (int index = 0; index < tracker.records.size(); index++) {
					ProcessEntry entry = tracker.records.get(index);
					// Each entry is a single-key object of name to duration, which is the shape
					// the merge step reads back through its first key.
					JSONObject entryJson = new JSONObject();
					try {
						entryJson.put(entry.name, entry.duration);
						entries.put(entryJson);
					} catch (JSONException e) {
					}
				}
				if (entries.length() > 0) {
					try {
						json.put(TEXTS[14], entries);
					} catch (JSONException e) {
					}
				}
				if (json.length() > 0) {
					try {
						// The interval is the seconds from the stored start to endTime, e.g. 5000
						// to 65000 gives 60. With nothing stored, lastSavedStart is used and
						// stored instead, and 10 remains when that gap is not positive.
						long savedStart = CacheStore.getInstance().getLong(context, TEXTS[15], 0L);
						long interval = 10L;
						if (savedStart == 0L) {
							long elapsed;
							if ((elapsed = tracker.endTime - tracker.lastSavedStart) > 0L) {
								interval = elapsed / 1000L;
							}
							CacheStore.getInstance().putLong(context, TEXTS[15], tracker.lastSavedStart);
						} else {
							interval = (tracker.endTime - savedStart) / 1000L;
						}
						json.put(TEXTS[13], interval);
						json.put(TEXTS[17], DeviceInfo.getDeviceId());
						json.put(TEXTS[18], tracker.sessionId);
						putPairCode(json);
					} catch (Exception e) {
					}
					tracker.cachedJson = json;
					if (tracker.cachedJson != null) {
						try {
							// The byte length of the encoded json is reported; encoding failures
							// are ignored.
							AppReporter.recordSize(context, tracker.cachedJson.toString().getBytes(TEXTS[12]).length);
						} catch (UnsupportedEncodingException e) {
						} catch (Exception e) {
							Logger.error(TEXTS[1], e.getMessage());
						}
					}
					// Persisted under the same key that loadCachedJson reads and processPageStart
					// clears.
					AppReporter.writeJson(context, TEXTS[6], json);
				}
			}
		}
	}
}
