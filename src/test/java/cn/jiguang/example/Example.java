/*
 * Walks once through the library the way an app would, printing each result instead of asserting
 * it. It sets the device id and pair code first. It then round-trips values through
 * SharedPreferences, calls a local service through IShareService, sends a log line to stdout,
 * invokes a static method by reflection and runs a pool task. It ends by resuming and pausing an
 * Activity, polling until AppReporter has cached page records, then collecting cells.
 */
package cn.jiguang.example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.IBinder;

import cn.jiguang.android.IShareService;
import cn.jiguang.android.ShareServiceStub;
import cn.jiguang.android.ShareValues;
import cn.jiguang.base.ids.PairCode;
import cn.jiguang.base.info.DeviceInfo;
import cn.jiguang.cellinfo.CellCollector;
import cn.jiguang.core.utils.ThreadPoolManager;
import cn.jiguang.log.Logger;
import cn.jiguang.reflect.ReflectUtils;
import cn.jiguang.tracking.PageTracker;
import cn.jiguang.wakeup.AppReporter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A caller's use of the library, run under Robolectric: `mvn -B -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The caller's own service. */
    static final class Service extends ShareServiceStub {
        /**
         * Holds what pushValues receives, for fetchValues to read back.
         */
        ShareValues stored = new ShareValues();

        @Override
        public ShareValues fetchValues(String packageName, ShareValues possibilities, int retryDelayed) {
            // Starts from the requested keys and merges in the stored values, passing false as the
            // flag.
            return new ShareValues(possibilities).mergeFrom(stored, false);
        }

        @Override
        public boolean pushValues(String packageName, ShareValues values, boolean retry, int requestId) {
            stored.mergeFrom(values, true);
            return true;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public IBinder queryService(String action, String param) {
            return null;
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceInfo.setDeviceId(1234L);
        PairCode.set("ab");

        SharedPreferences prefs = app.getSharedPreferences("example", Context.MODE_PRIVATE);
        new ShareValues().putString("name", "demo").putInt("count", 3).saveToPreferences(prefs, false);
        // "missing" was never saved, so the printed allValuesSet shows how an absent key is
        // reported.
        ShareValues read = new ShareValues().putString("name", "").putInt("count", 0).putLong("missing", 0L)
                .readFromPreferences(prefs);
        System.out.println("read from preferences: " + read + ", all set: " + read.allValuesSet());

        IShareService service = ShareServiceStub.asInterface(new Service());
        System.out.println("service pushValues: " + service.pushValues("example", read, false, 1)
                + ", fetchValues: " + service.fetchValues("example", new ShareValues().putInt("count", 0), 0));

        // Robolectric captures android.util.Log output. Pointing ShadowLog.stream at System.out
        // prints it, and setting it back to null stops that.
        ShadowLog.stream = System.out;
        Logger.info("Example", "logged through Logger");
        ShadowLog.stream = null;

        // The int arguments arrive boxed, and invokeStatic still reaches Math.max.
        System.out.println("invokeStatic Math.max(3, 7): " + ReflectUtils.invokeStatic(Math.class, "max", 3, 7));

        CountDownLatch ran = new CountDownLatch(1);
        ThreadPoolManager.getInstance().execute(() -> {
            System.out.println("ThreadPoolManager ran a task on " + Thread.currentThread().getName());
            ran.countDown();
        });
        // Waits at most five seconds and ignores the result of await, so a task that never ran
        // shows only as a missing line.
        ran.await(5, TimeUnit.SECONDS);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageTracker.getInstance().onActivityResume(activity);
        PageTracker.getInstance().onActivityPause(activity);
        // Polls every 10 ms, at most 500 times (about five seconds), until the pause's record
        // appears in AppReporter's cache.
        for (int i = 0; i < 500 && AppReporter.readJson(activity, "") == null; i++) {
            Thread.sleep(10);
        }
        System.out.println("AppReporter pending reports: " + app.getSharedPreferences("cn.jiguang.reports",
                Context.MODE_PRIVATE).getString("pending_reports", "[]")
                + ", cached page records: " + AppReporter.readJson(activity, ""));

        // The lambda runs when CellCollector calls back, and the cells are printed right after
        // collectCells returns.
        CellCollector collector = new CellCollector(app, () -> System.out.println("CellCollector callback came"));
        collector.collectCells();
        System.out.println("CellCollector cells: " + collector.getCells());
    }
}
