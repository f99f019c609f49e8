/*
 * Checks ThreadPoolManager's shared executor and its shutdown helper. Tasks run one at a time, in
 * submission order, on one thread, and the manager still accepts work after shutdownAll.
 * shutdownExecutor interrupts a running task, and for a null executor it only logs.
 */
package cn.jiguang.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolManagerTest {

    /**
     * Submits count tasks that record their index and thread, then waits up to five seconds for
     * all of them. It asserts that they all ran on one thread and returns the order in which they
     * ran.
     */
    private static List<Integer> runTasks(final int count) throws InterruptedException {
        // Tasks add from the worker thread while the test thread reads, so both collections are
        // synchronized.
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
        final CountDownLatch done = new CountDownLatch(count);
        for (int i = 0; i < count; i++) {
            final int index = i;
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    order.add(index);
                    threads.add(Thread.currentThread());
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, threads.size());
        return order;
    }

    @Test
    public void executeRunsTasksInOrderOnOneWorker() throws Exception {
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), runTasks(5));
    }

    @Test
    public void executeStillRunsAfterShutdownAll() throws Exception {
        runTasks(1);
        ThreadPoolManager.getInstance().shutdownAll();
        // After shutdownAll, new tasks still run in order on a single thread, so shutdownAll does
        // not leave the shared executor refusing work.
        assertEquals(Arrays.asList(0, 1), runTasks(2));
    }

    @Test
    public void shutdownExecutorStopsABusyExecutor() throws Exception {
        // A private executor, so the test leaves the manager's shared one alone.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                started.countDown();
                try {
                    // Waits on a latch that nothing counts down, so only an interrupt can end the
                    // task.
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
            }
        });
        // Waits until the task is running, so shutdownExecutor meets a busy worker.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        ThreadPoolManager.shutdownExecutor(executor);

        // The interrupt reached the task, and the executor is shut down and terminates.
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertTrue(executor.isShutdown());
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void shutdownExecutorOfNullOnlyLogs() {
        ShadowLog.clear();
        ThreadPoolManager.shutdownExecutor(null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // A null executor gives two log lines, the second at WARN level, and throws nothing.
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(1).type);
    }
}
