package util.tasks;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Runs submitted jobs one after another on executorService, each chained onto the previous job's
 * task.
 */
public class SerialTaskExecutor implements Executor {

    private final java.util.concurrent.ExecutorService executorService;
    private final Object lock;

    private Task<?> lastTask;

    SerialTaskExecutor(java.util.concurrent.ExecutorService executorService) {
        this.lock = new Object();
        // Starts from a completed task so the first job runs at once.
        this.lastTask = Tasks.forResult(null);
        this.executorService = executorService;
    }

    /**
     * Runs the command on given normal {@link ExecutorService}
     */
    @Override
    public void execute(Runnable command) {
        // Bypasses the chain: commands passed here are not ordered against executeTask or
        // submitCallable.
        executorService.execute(command);
    }

    /**
     * Runs the command.
     *
     * @param command      the command to execute
     * @param continueWith the previous task in the chain, unused
     * @return a task completed with a null result
     */
    private static Task runAndReturn(Runnable command, Task continueWith) {
        command.run();
        return Tasks.forResult(null);
    }

    /**
     * @param command      the {@link Callable} from the caller which will return {@link Task}.
     * @param continueWith the previous task in the chain, unused
     * @return the task returned by the callable
     */
    private static Task callAndReturn(Callable command, Task continueWith) {
        try {
            return (Task) command.call();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public Task<Void> executeTask(Runnable command) {
        // The lock keeps two callers from chaining onto the same predecessor. continueWithTask
        // runs after the previous task completes, whether it succeeded or failed, so one failure
        // does not stop later jobs.
        synchronized (lock) {
            // run the runnable after the previous task, return Task<Void>
            lastTask = lastTask.continueWithTask(executorService, node -> runAndReturn(command, node));
            return (Task<Void>) lastTask;
        }
    }


    /**
     * The next job waits until the Task returned by the callable completes, not just until call()
     * returns. An exception from call() fails only this job's task.
     */
    public <T> Task<T> submitCallable(Callable<Task<T>> command) {
        synchronized (lock) {
            // run the callable after the previous task, return its Task<T>
            lastTask = lastTask.continueWithTask(executorService, node -> callAndReturn(command, node));
            return (Task<T>) lastTask;
        }
    }

    /**
     * Rethrows any Throwable unwrapped, checked ones included. The return type lets callers write
     * "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
