/*
 * Races two Tasks: the returned task takes the outcome of whichever input finishes first, success
 * or exception, through one shared TaskCompletionSource whose later try-set calls are ignored.
 * Cancelled inputs only count toward a shared flag, and the result is cancelled when both inputs
 * are cancelled.
 */
package util.tasks;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRace {

    /**
     * Runs the continuation on the thread that completed the input task, with no hand-off.
     */
    private static final Executor DIRECT_EXECUTOR = command -> {
        command.run();
    };

    private static <T> Task completeFromTask(
            TaskCompletionSource<T> completionSource,
            AtomicBoolean completed,
            CancellationTokenSource cts,
            Task<T> task) {
        if (task.isSuccessful()) {
            completionSource.trySetResult(task.getResult());
        } else if (task.getException() != null) {
            completionSource.trySetException(task.getException());
        } else {
            // Cancel only once both tasks have been cancelled.
            boolean done = completed.getAndSet(true);
            // getAndSet returns the old value: the first cancelled input flips false to true and
            // does nothing, the second sees true and cancels the token, which cancels the result
            // task.
            if (done) {
                cts.cancel();
            }
        }
        return Tasks.forResult(null);
    }

    public static <T> Task<T> race(Task<T> taskOne, Task<T> taskTwo) {
        CancellationTokenSource cts = new CancellationTokenSource();
        // Built on the token of cts, so cancelling cts cancels the returned task.
        TaskCompletionSource<T> completionSource = new TaskCompletionSource<>(cts.getToken());
        AtomicBoolean completed = new AtomicBoolean(false);
        Continuation<T, Task<T>> completionCallback = task -> {
            Task<?> finishTask = completeFromTask(completionSource, completed, cts, task);
            return (Task<T>) finishTask;
        };
        taskOne.continueWithTask(DIRECT_EXECUTOR, completionCallback);
        taskTwo.continueWithTask(DIRECT_EXECUTOR, completionCallback);
        return completionSource.getTask();
    }


}
