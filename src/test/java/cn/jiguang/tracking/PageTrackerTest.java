/*
 * Drives PageTracker through activity resume and pause and through named pages. It then checks the
 * in-memory records, the pending_reports JSON array that AppReporter keeps, and AppReporter's
 * record cache. That work lands later, so checks poll with waitFor. The device id decides whether
 * reports are made; it is set per test and cleared afterwards.
 */
package cn.jiguang.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import cn.jiguang.base.ids.PairCode;
import cn.jiguang.base.info.DeviceInfo;
import cn.jiguang.wakeup.AppReporter;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageTrackerTest {

    private Activity activity;
    private PageTracker tracker;

    @Before
    public void setUp() {
        // a fresh tracker each test: the singleton keeps its session state
        ReflectionHelpers.setStaticField(PageTracker.class, "instance", null);
        tracker = PageTracker.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PairCode.set("ab");
    }

    @After
    public void tearDown() {
        DeviceInfo.setDeviceId(0L);
    }

    /**
     * Polls every 10 ms and fails once five seconds pass without the condition holding.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** The reports that AppReporter keeps for upload. */
    private static int pendingReports() throws Exception {
        // A missing entry defaults to an empty array, which counts as zero.
        return new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("cn.jiguang.reports",
                Context.MODE_PRIVATE).getString("pending_reports", "[]")).length();
    }

    private boolean recordsCached() {
        return AppReporter.readJson(activity, "") != null;
    }

    @Test
    public void activityResumeReportsTheSessionAndPauseCachesThePage() throws Exception {
        DeviceInfo.setDeviceId(1234L);

        tracker.onActivityResume(activity);
        // A resume with a device id queues exactly one report.
        waitFor(() -> pendingReports() == 1);

        tracker.onActivityPause(activity);
        waitFor(this::recordsCached);
        assertEquals(1, tracker.records.size());
        assertEquals(Activity.class.getName(), tracker.records.get(0).name);
        assertEquals(1, pendingReports());
    }

    @Test
    public void aSessionAfterTheTimeoutHandsOnTheCachedRecords() throws Exception {
        DeviceInfo.setDeviceId(1234L);
        tracker.onActivityResume(activity);
        tracker.onActivityPause(activity);
        waitFor(this::recordsCached);
        // Moves the last end time back by one second more than the timeout, so the next resume
        // starts a new session. For example, a timeout of 30 would shift it by 31000 ms.
        tracker.endTime -= (tracker.timeoutSeconds + 1) * 1000L;

        tracker.onActivityResume(activity);
        // The count goes from one to three, after which both the cache and the in-memory records
        // are emptied.
        waitFor(() -> pendingReports() == 3);
        assertFalse(recordsCached());
        assertTrue(tracker.records.isEmpty());
    }

    @Test
    public void withoutDeviceIdNothingIsReported() throws Exception {
        tracker.onActivityResume(activity);
        tracker.onActivityPause(activity);
        waitFor(this::recordsCached);
        // No device id is set here, so the page is cached but nothing is reported.
        assertEquals(0, pendingReports());
    }

    @Test
    public void applicationOrNullContextIsIgnored() throws Exception {
        tracker.onActivityResume(RuntimeEnvironment.getApplication());
        tracker.onActivityResume(null);
        // Neither call counts as a resume, so startTime keeps its initial 0.
        assertEquals(0L, tracker.startTime);

        tracker.onActivityResume(activity);
        tracker.onActivityPause(RuntimeEnvironment.getApplication());
        tracker.onActivityPause(null);
        assertTrue(tracker.records.isEmpty());
    }

    @Test
    public void endPageRecordsOnlyThePageThatWasStarted() throws Exception {
        tracker.startPage(activity, "first");
        // The name differs from the started page, so no record is made.
        tracker.endPage(activity, "other");
        assertTrue(tracker.records.isEmpty());

        tracker.startPage(activity, "second");
        tracker.endPage(activity, "second");
        assertEquals("second", tracker.records.get(0).name);
        waitFor(this::recordsCached);
    }

    @Test
    public void savePendingCachesTheOpenPage() throws Exception {
        // With no page started there is nothing to save.
        tracker.savePending(activity);
        assertTrue(tracker.records.isEmpty());

        tracker.startPage(activity, "open");
        tracker.savePending(activity);
        assertEquals("open", tracker.records.get(0).name);
        waitFor(this::recordsCached);
    }
}
