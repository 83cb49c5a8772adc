/*
 * Holds the process-wide ExecutorFactory, which starts as a factory making one-thread pools whose
 * idle thread exits after 60 seconds.
 */
package util.concurrent;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorSupplier {
    private static final ExecutorFactory defaultFactory = new DefaultExecutorFactory();

    /**
     * Volatile so every thread calling getFactory sees the latest assignment; the static block
     * sets it to defaultFactory.
     */
    private static volatile ExecutorFactory factory;

    static {
        factory = defaultFactory;
    }

    /**
     * Retrieves the currently set ExecutorFactory instance.
     *
     * @return The currently set ExecutorFactory instance.
     */
    public static ExecutorFactory getFactory() {
        return factory;
    }

    private static class DefaultExecutorFactory implements ExecutorFactory {
        @Override
        @NonNull
        public ExecutorService createExecutor(ThreadFactory threadFactory, ExecutorMode mode) {
            // The mode is not used; every executor from this factory has exactly one thread.
            return newThreadPool(1, threadFactory, mode);
        }

        @SuppressLint("ThreadPoolCreation")
        @NonNull
        public ExecutorService newThreadPool(
                int threadCount, ThreadFactory threadFactory, ExecutorMode mode) {
            // Core and maximum sizes are equal and the LinkedBlockingQueue is unbounded, so tasks
            // queue up rather than add threads and none is rejected for capacity.
            ThreadPoolExecutor executor =
                    new ThreadPoolExecutor(
                            threadCount,
                            threadCount,
                            60L,
                            TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(),
                            threadFactory);
            executor.allowCoreThreadTimeOut(true);
            // The wrapper hides the ThreadPoolExecutor, so callers cannot cast back and change
            // pool sizes or timeouts.
            return Executors.unconfigurableExecutorService(executor);
        }
    }


}
