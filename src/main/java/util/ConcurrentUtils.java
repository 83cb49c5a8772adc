/*
 * Runs background Actions on a shared pool that starts with one core thread and grows to 20,
 * handing each task directly to a thread. When all 20 threads are busy, the rejection handler
 * builds a second pool of five threads with an unbounded queue on first use and submits the
 * overflow there instead of rejecting it. Each Action runs at background thread priority.
 */
package util;

import android.os.Process;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ConcurrentUtils {
    private static Future lastFuture;
    private static LinkedBlockingQueue<Runnable> workQueue;
    private static ThreadPoolExecutor pool;

    /**
     * One counter numbers the threads of both pools, giving names like thread #1 and thread #2.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "thread #" + threadNumber.getAndIncrement());
        }
    };

    private static final RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler() {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor _executor) {
                Logger.warn("ConcurrentUtils",
                            "Exceeded ThreadPoolExecutor pool size");
                // Locks the handler object so that concurrent rejections create the overflow pool
                // only once.
                synchronized (this) {
                    if (pool == null) {// 第一次到达最大线程数时新建线程池
                        workQueue = new LinkedBlockingQueue<Runnable>();
                        pool = new ThreadPoolExecutor(5, 5, 3L, TimeUnit.SECONDS, workQueue, threadFactory);
                        pool.allowCoreThreadTimeOut(true); // 线程池中所有threads都支持超时
                    }
                }
                lastFuture = pool.submit(r);
            }
        };

    /**
     * A SynchronousQueue holds nothing, so a task with no free thread starts a new one up to 20
     * and then goes to the rejection handler; extra idle threads exit after 3 s.
     */
    private static final ThreadPoolExecutor executor;

    static {
        // core pool size: 1
        // maximum pool size: 20
        executor = new ThreadPoolExecutor(1, 20, 3L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                                          threadFactory);
        executor.setRejectedExecutionHandler(rejectedHandler); // 设置handler
    }
    
    public interface Action {
        void perform();
    }

    /**
     * Priority is lowered inside the task itself, so it applies on whichever pool thread runs the
     * task.
     */
    public static Future submit(final Action action) {
        Runnable r = new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    action.perform();
                }
            };
        return executor.submit(r);
    }
}
