/*
 * Runs delayed Runnables off a single system alarm. schedule converts the delay to milliseconds,
 * wraps the task so a wake lock is held while it runs, and inserts it into a queue ordered by
 * elapsed-realtime trigger time. Only the queue head is armed with AlarmManager, through one
 * PendingIntent built from the configured action and target type, so a new earliest task re-arms
 * the alarm. The fired intent must be routed to onIntentReceived, which starts every task due
 * within 100 ms, removes it, then arms the alarm for the next head. Task cancellation reaches the
 * queue and alarm through the one static instance, and multi-step queue updates lock the queue
 * object.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AlarmScheduler {

    private static final String TAG = "AlarmScheduler";
    /**
     * Shared counter that gives each ScheduledTask its own id; the queue uses the id to break ties
     * between tasks with equal trigger times, so both stay in the set.
     */
    private static long nextTaskId = 0;

    private int type;
    private String action;
    private Context context;
    private AlarmManager alarmManager;
    private AlarmManagerWrapper alarmWrapper;
    private TaskQueue taskQueue;

    private AlarmScheduler(int type, String action, Context context) {
        this.type = type;
        this.action = action;
        // Keeps the application context so the long-lived singleton does not hold on to an
        // Activity; the package name and every PendingIntent come from it.
        this.context = context.getApplicationContext();
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The wrapper class follows AlarmUtils' alarm type at construction time; later
        // setupAlarmType calls do not change this instance.
        this.alarmWrapper = AlarmUtils.createAlarmWrapper(alarmManager);
        this.taskQueue = new TaskQueue();
    }

    private static AlarmScheduler instance;

    /**
     * Only the first call's type, action and context take effect; later calls return the same
     * instance and ignore their arguments.
     */
    public static AlarmScheduler getInstance(int type, String action, Context context) {
        if (instance == null) {
            instance = new AlarmScheduler(type, action, context);
        }
        return instance;
    }

    private PendingIntent getPendingIntent() {
        return buildPendingIntent(this);
    }

    // type: 0 = service, 1 = broadcast, 2 = activity
    private static PendingIntent buildPendingIntent(AlarmScheduler alarmScheduler) {
        // Every call rebuilds an equal intent with request code 0, so the system hands back the
        // same PendingIntent; this lets set replace the one pending alarm and lets cancel remove
        // it.
        Intent intent = new Intent(alarmScheduler.action);
        intent.setPackage(alarmScheduler.context.getPackageName());

        switch (alarmScheduler.type) {
            case 0:
                return PendingIntent.getService(alarmScheduler.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 1:
                return PendingIntent.getBroadcast(alarmScheduler.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 2:
                return PendingIntent.getActivity(alarmScheduler.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // A type outside 0 to 2 gives null.
        return null;
    }

    /**
     * Converts by integer division or multiplication, so sub-millisecond parts are dropped:
     * 1,500,000 ns gives 1 ms and 2 s gives 2000 ms. Minutes, hours and days throw.
     */
    public static long toMillis(long timeout, TimeUnit unit) {
        switch (unit) {
            case NANOSECONDS:
                return timeout / 1000L / 1000L;
            case MICROSECONDS:
                return timeout / 1000L;
            case MILLISECONDS:
                return timeout;
            case SECONDS:
                return timeout * 1000L;
            default:
                throw new IllegalArgumentException("invalid time unit");
        }
    }

    /**
     * Empties the queue and cancels the armed alarm; tasks that have already started keep running,
     * and the removed tasks keep their state.
     */
    public void clear() {
        Logger.debug(TAG, "clear. queue.count=[" + taskQueue.size() + "]");
        taskQueue.clear();
        alarmManager.cancel(getPendingIntent());
    }

    public void onIntentReceived(Intent received) {
        if (Logger.isLoggable()) {
            Logger.debug(TAG, "onIntentReceived: intent=[" + received.getAction() + "]");
        }
        // Stays true only while no task has been started in this call; it decides whether to log
        // that the alarm fired with nothing due.
        boolean idle = true;
        while (true) {
            final long now = SystemClock.elapsedRealtime();
            final ScheduledTask t = taskQueue.peek();
            // The 100 ms tolerance also runs tasks that are just short of due, so a slightly early
            // alarm does not leave the head waiting for another alarm; at now=5000, a task due at
            // 5080 runs.
            if (t != null && t.triggerTime <= now + 100L) {
                try {
                    if (Logger.isLoggable()) {
                        Logger.debug(TAG, "onIntentReceived: start task. taskId=[" + t.taskId + "], delay=[" + (now - t.triggerTime) + "]");
                    }
                    idle = false;
                    // execute starts the task on its own thread and returns after a short wait, so
                    // this loop does not wait for the task to finish.
                    t.execute();
                } catch (Throwable th) {
                    Logger.error(TAG, "failed to run alarm task. taskId=[" + t.taskId + "]", th);
                } finally {
                    // Removal in finally drops the task even when starting it threw, so a failing
                    // head cannot make this loop spin on it forever.
                    taskQueue.remove(t);
                }
            } else {
                if (idle) {
                    if (t != null) {
                        Logger.warn(TAG, "onIntentReceived: no expiring tasks. next=[" + (now - t.triggerTime) + "], queue=[" + taskQueue.size() + "]");
                    } else {
                        Logger.info(TAG, "onIntentReceived: no expiring tasks. queue=[" + taskQueue.size() + "]");
                    }
                }
                break;
            }
        }
        // Re-arming under the queue lock keeps this from interleaving with schedule or cancel,
        // which arm the head under the same monitor.
        synchronized (taskQueue) {
            final ScheduledTask next = taskQueue.peek();
            if (next != null) {
                long nowMillis = SystemClock.elapsedRealtime();
                if (Logger.isLoggable()) {
                    Logger.debug(TAG, "onIntentReceived: schedule alarm. next=[" + (next.triggerTime - nowMillis) + "], taskId=[" + next.taskId + "]");
                }
                // An elapsed-realtime wakeup alarm matches triggerTime, which was computed from
                // SystemClock.elapsedRealtime.
                alarmWrapper.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.triggerTime, getPendingIntent());
            }
        }
        if (Logger.isLoggable()) {
            Logger.verbose(TAG, "onIntentReceived: done. intent=[" + received.getAction() + "]");
        }
    }

    /**
     * Ordered set of pending tasks. Its methods lock the TaskQueue object itself, which is the
     * same monitor the scheduler holds around multi-step updates.
     */
    private class TaskQueue {
        private TreeSet<ScheduledTask> tasks;

        private TaskQueue() {
            this.tasks = new TreeSet<>();
            // Orders by trigger time, then by taskId, so two tasks due at the same moment are both
            // kept; it returns 0 only for the same object, and that is how remove finds a task.
            tasks = new TreeSet<>(new Comparator<ScheduledTask>() {
                @Override
                public int compare(ScheduledTask lhs, ScheduledTask rhs) {
                    if (lhs == rhs) {
                        return 0;
                    }
                    int result = (int) (lhs.triggerTime - rhs.triggerTime);
                    if (result == 0) {
                        // no two tasks are allowed to have the same taskId
                        return (int) (lhs.taskId - rhs.taskId);
                    }
                    return result;
                }
            });
        }

        /**
         * Returns the trigger time to arm when the inserted task becomes the head, including
         * insertion into an empty queue; otherwise returns -1 so the caller leaves the current
         * alarm alone. With the head due at 9000, adding a task due at 7000 returns 7000, and
         * adding one due at 12000 returns -1.
         */
        synchronized long add(ScheduledTask task) {
            // if empty, insert task into queue
            if (tasks.isEmpty()) {
                tasks.add(task);
                return task.triggerTime;
            }

            // if not empty, check old first task
            ScheduledTask head = tasks.first();

            // insert task into queue
            tasks.add(task);

            // check if "first task" has changed
            ScheduledTask newHead = tasks.first();
            if (head.taskId == newHead.taskId) {
                return -1L;
            } else {
                return newHead.triggerTime;
            }
        }

        synchronized void clear() {
            tasks.clear();
        }

        synchronized int size() {
            return tasks.isEmpty() ? 0 : tasks.size();
        }

        synchronized ScheduledTask peek() {
            return tasks.isEmpty() ? null : tasks.first();
        }

        synchronized boolean remove(ScheduledTask t) {
            if (t != null) {
                Logger.debug(TAG, "remove. taskId=[" + t.taskId + "]");
            }
            return tasks.remove(t);
        }
    }

    /**
     * The trigger time is fixed when the task is created, as elapsedRealtime plus millis; the
     * wrapping runnable holds a wake lock during the run.
     */
    public ScheduledTask schedule(Runnable task, long delay, TimeUnit unit) {
        long millis = toMillis(delay, unit);
        ScheduledTask t = new ScheduledTask(millis, new AlarmTaskRunnable(task));
        synchronized (taskQueue) {
            Logger.debug(TAG, "add alarm task. taskId=[" + t.taskId + "]");
            long triggerTimeForAlarm = taskQueue.add(t);
            // A positive value means the new task is now the head; -1 means an earlier alarm
            // already covers it.
            if (triggerTimeForAlarm > 0) {
                long nowMillis = SystemClock.elapsedRealtime();
                Logger.debug(TAG, "schedule alarm. next=[" + (triggerTimeForAlarm - nowMillis) + "], taskId=[" + t.taskId + "]");
                alarmWrapper.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTimeForAlarm, getPendingIntent());
            }
        }
        return t;
    }

    /**
     * Future-style handle for one queued run. state moves from IDLE to RUNNING when execute starts
     * the thread, to DONE on a start failure or once isDone sees the thread dead, and to CANCELLED
     * through cancel. get is not supported.
     */
    public static class ScheduledTask implements ScheduledFuture<Object> {
        private static final int STATE_IDLE = 0;
        private static final int STATE_RUNNING = 1;
        private static final int STATE_DONE = 2;
        private static final int STATE_CANCELLED = 3;

        private long triggerTime;
        private long taskId;
        private int state = STATE_IDLE;
        private Runnable runnable = null;
        private Thread thread = null;

        ScheduledTask(long period, Runnable runnable) {
            this.triggerTime = SystemClock.elapsedRealtime() + period;
            this.taskId = nextTaskId++;
            this.runnable = runnable;
        }

        /**
         * Only an IDLE task is started; any other state just logs and returns.
         */
        private void execute() {
            switch (state) {
                case STATE_IDLE:
                    try {
                        state = STATE_RUNNING;
                        thread = new Thread(runnable, "future-" + taskId);
                        thread.start();
                        // Polls every 100 ms until the new thread leaves NEW, returning at once if
                        // it has already terminated, then sleeps another 100 ms before handing
                        // control back; interrupts during these sleeps are ignored.
                        while (true) {
                            final Thread.State threadState = thread.getState();
                            if (Thread.State.TERMINATED == threadState) {
                                return;
                            }
                            if (Thread.State.NEW != thread.getState()) {
                                break;
                            }
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ie) {
                                // ignored
                            }
                        }
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ie) {
                            // ignored
                        }
                    } catch (Throwable th) {
                        Logger.error(TAG, "failed to start task. taskId=[" + taskId + "]", th);
                        // A start failure marks the task DONE, so later execute calls only log.
                        state = STATE_DONE;
                    }
                    break;
                case STATE_CANCELLED:
                    Logger.debug(TAG, "task is cancelled. taskId=[" + taskId + "]");
                    break;
                case STATE_DONE:
                    Logger.info(TAG, "task is already done. taskId=[" + taskId + "]");
                    break;
                case STATE_RUNNING:
                    Logger.info(TAG, "task is already running. taskId=[" + taskId + "]");
                    break;
            }
        }

        /**
         * An IDLE task is marked CANCELLED and removed from the queue. If it was the head, the
         * alarm is re-armed for the new head, or cancelled when the queue empties. A RUNNING task
         * is cancelled by interrupting its thread. Done or already-cancelled tasks return false.
         */
        @Override
        public boolean cancel(boolean interrupt) {
            Logger.verbose(TAG, "cancel: stat=[" + state + "], count=[" + instance.taskQueue.size() + "], taskId=[" + taskId + "]");
            switch (state) {
                case STATE_IDLE:
                    state = STATE_CANCELLED;
                    // With an empty queue nothing is removed or re-armed, but the task still
                    // counts as cancelled.
                    if (instance.taskQueue.size() > 0) {
                        synchronized (instance.taskQueue) {
                            // Only removing the head changes when the alarm must fire, so only
                            // this branch touches AlarmManager.
                            if (taskId == instance.taskQueue.peek().taskId) {
                                instance.taskQueue.remove(this);
                                if (instance.taskQueue.size() > 0) {
                                    ScheduledTask next = instance.taskQueue.peek();
                                    Logger.debug(TAG, "re-schedule on cancel. next=[" + (next.triggerTime - SystemClock.elapsedRealtime()) + "], taskId=[" + next.taskId + "], count=[" + instance.taskQueue.size() + "]");
                                    instance.alarmWrapper.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.triggerTime, buildPendingIntent(instance));
                                } else {
                                    Logger.verbose(TAG, "cancelled. queue is empty. count=[" + instance.taskQueue.size() + "]");
                                    instance.alarmManager.cancel(buildPendingIntent(instance));
                                }
                            } else {
                                instance.taskQueue.remove(this);
                                Logger.verbose(TAG, "cancelled. count=[" + instance.taskQueue.size() + "]");
                            }
                        }
                    }
                    return true;
                case STATE_RUNNING:
                    // Without interrupt, or once the thread has ended, a running task is not
                    // cancelled and false is returned.
                    if (thread != null && thread.isAlive() && interrupt) {
                        Logger.info(TAG, "before interrupting task thread. Thread.getState=[" + thread.getState() + "]");
                        thread.interrupt();
                        Logger.info(TAG, "after  interrupting task thread. Thread.getState=[" + thread.getState() + "], Thread.isInterrupted=[" + thread.isInterrupted() + "]");
                        state = STATE_CANCELLED;
                        return true;
                    } else {
                        return false;
                    }
                default:
                    return false;
            }
        }

        /**
         * Orders tasks by their remaining milliseconds.
         */
        @Override
        public int compareTo(Delayed that) {
            return (int) (this.getDelay(TimeUnit.MILLISECONDS) - that.getDelay(TimeUnit.MILLISECONDS));
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return AlarmScheduler.toMillis(triggerTime - SystemClock.elapsedRealtime(), unit);
        }

        @Override
        public Object get() {
            throw new UnsupportedOperationException("ScheduledFuture.get() is NOT supported yet.");
        }

        @Override
        public Object get(long timeout, TimeUnit unit) {
            throw new UnsupportedOperationException("ScheduledFuture.get() is NOT supported yet.");
        }

        @Override
        public boolean isCancelled() {
            return state == STATE_CANCELLED;
        }

        /**
         * A RUNNING task becomes DONE the first time this call sees its thread no longer alive; a
         * cancelled task reports false here.
         */
        @Override
        public boolean isDone() {
            switch (state) {
                case STATE_IDLE:
                    return false;
                case STATE_RUNNING:
                    boolean alive = (thread != null && thread.isAlive());
                    if (!alive) {
                        state = STATE_DONE;
                        return true;
                    } else {
                        return false;
                    }
                case STATE_CANCELLED:
                    return false;
                case STATE_DONE:
                    return true;
            }
            return false;
        }

        /**
         * Because this calls isDone, printing a finished RUNNING task moves it to DONE.
         */
        @Override
        public String toString() {
            return "stat=[" + state + "]," +
                    "isDone=[" + this.isDone() + "]," +
                    "isCancelled=[" + this.isCancelled() + "]," +
                    "taskId=[" + this.taskId + "]";
        }
    }

    /**
     * Wraps the caller's Runnable so that a wake lock tagged alarm-task is held exactly for the
     * run and released in finally even if the task throws; a null Runnable does nothing.
     */
    private static class AlarmTaskRunnable implements Runnable {
        private Runnable r;

        AlarmTaskRunnable(Runnable r) {
            this.r = r;
        }

        @Override
        public void run() {
            if (r != null) {
                WakeLockManager.getInstance().acquire("alarm-task", 0);
                try {
                    r.run();
                } finally {
                    WakeLockManager.getInstance().release("alarm-task", 0);
                }
            }
        }
    }

}
