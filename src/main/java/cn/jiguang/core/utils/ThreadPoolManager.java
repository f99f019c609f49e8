/*
 * Keeps one shared pair of single-thread executors: a plain one that runs submitted tasks one at a
 * time in order, and a scheduled one, alongside weakly held scheduled futures. execute replaces
 * the plain executor if it was shut down, so it stays usable after shutdownAll. shutdownAll
 * cancels every live tracked future, shuts down both executors and waits for each.
 * shutdownExecutor is a separate static helper that stops any given executor in two bounded steps.
 */
package cn.jiguang.core.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import cn.jiguang.log.Logger;

public final class ThreadPoolManager {
    /**
     * Weak references let finished futures be collected; shutdownAll skips entries whose referent
     * is already gone.
     */
    private ArrayList<WeakReference<ScheduledFuture<?>>> futures;
    private ExecutorService executor;
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Bound for each of the two waits in shutdownAll, so that call blocks for about ten seconds at
     * most.
     */
    private long timeoutSeconds;
    private static ThreadPoolManager instance;
    private static final String[] stringTable;

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    private ThreadPoolManager() {
        this.futures = new ArrayList<>();
        this.executor = Executors.newSingleThreadExecutor();
        this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        this.timeoutSeconds = 5L;
    }

    public final void execute(Runnable command) {
        // Only the plain executor is replaced here; after shutdownAll the scheduled executor stays
        // shut down.
        if(this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }

        try {
            this.executor.execute(command);
        } catch (RejectedExecutionException e) {
            // A rejected task is logged and dropped, and the caller is not told.
            Logger.info(stringTable[1], stringTable[2] + e);
        }

    }

    public final void shutdownAll() {
        try {
            Iterator<WeakReference<ScheduledFuture<?>>> iterator = this.futures.iterator();

            // The inner loop skips cleared references. Once the iterator is exhausted, the list is
            // cleared, both executors are shut down and awaited, and the method returns.
            while(true) {
                ScheduledFuture<?> future;
                do {
                    if(!iterator.hasNext()) {
                        this.futures.clear();
                        if(!this.executor.isShutdown()) {
                            this.executor.shutdown();
                        }

                        if(!this.scheduledExecutor.isShutdown()) {
                            this.scheduledExecutor.shutdown();
                        }

                        // An interrupt during either wait lands in the catch below, which logs it
                        // and skips the remaining wait.
                        this.executor.awaitTermination(this.timeoutSeconds, TimeUnit.SECONDS);
                        this.scheduledExecutor.awaitTermination(this.timeoutSeconds, TimeUnit.SECONDS);
                        return;
                    }

                    WeakReference<ScheduledFuture<?>> ref = iterator.next();
                    future = ref.get();
                } while(future == null);

                // Passing false lets a task that is already running finish rather than
                // interrupting it.
                future.cancel(false);
            }
        } catch (Exception e) {
            Logger.error(stringTable[1], stringTable[0] + e.getMessage());
        }

    }

    /**
     * Asks for a graceful stop and waits 100 ms, then forces the stop with shutdownNow and waits
     * another 100 ms, so the caller blocks for roughly 200 ms at most.
     */
    public static void shutdownExecutor(ExecutorService executor) {
        Logger.debug(stringTable[1], stringTable[4]);
        if(executor == null) {
            Logger.warn(stringTable[1], stringTable[6]);
        } else {
            try {
                executor.shutdown();
                if(!executor.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                    if(!executor.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
                        Logger.debug(stringTable[1], stringTable[5]);
                    }
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Logger.debug(stringTable[1], stringTable[3]);
                // Restores the interrupt flag so callers further up still see the interruption.
                Thread.currentThread().interrupt();
            }

            Logger.debug(stringTable[1], stringTable[7]);
        }
    }

    static {
        String[] table = new String[8];
        String[] encoded = {"", "", "", "", "", "", "", ""};

        // Each entry is decoded in place with a repeating five-value XOR mask.
        for(int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;

            while(position < chars.length) {
                int mask;
                switch(position % 5) {
                    case 0:
                        mask = 8;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    default:
                        mask = 59;
                }

                chars[position] = (char)(chars[position] ^ mask);
                ++position;
            }

            table[index] = (new String(chars)).intern();
        }

        stringTable = table;
        // Created after stringTable is set, so methods on the instance can read the table.
        instance = new ThreadPoolManager();
    }
}
