/*
 * Provides shared background executors. The single-thread core pool has an unbounded queue and
 * runs tasks one at a time in submission order. A second pool is sized from the processor count,
 * and a one-thread scheduler handles delayed and repeating tasks.
 */
package com.welrarex.middleware.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorUtils {
    private final static ThreadPoolExecutor coreThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
    private final static ThreadPoolExecutor otherThreadPoolExecutor;
    private final static ScheduledExecutorService taskScheduler = Executors.newScheduledThreadPool(1);

    static {
        // One processor is left out of the count, with 1 as the floor, so a single-core device
        // still gets a valid maximum.
        int num = Runtime.getRuntime().availableProcessors() - 1;
        otherThreadPoolExecutor = new ThreadPoolExecutor(1, Math.max(num, 1), 15, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
    }

    public static void executeOnCore(Runnable runnable) {
        coreThreadPoolExecutor.execute(runnable);
    }

    public static void executeOnOther(Runnable runnable) {
        otherThreadPoolExecutor.execute(runnable);
    }

    /**
     * The delay is counted from the end of one run to the start of the next; all scheduled tasks
     * share one thread, so a slow task postpones the others.
     */
    public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long delay, long period, TimeUnit unit) {
        return taskScheduler.scheduleWithFixedDelay(command, delay, period, unit);
    }

    /**
     * Runs once after the given delay.
     */
    public static ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return taskScheduler.schedule(command, delay, unit);
    }

    public static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early and is only printed, not rethrown.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
