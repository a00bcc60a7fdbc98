/*
 * Process-wide singleton that executes stored tasks one at a time on the job's worker thread while
 * other threads cancel, pause or wake that work. run loads tasks through Task.load in priority
 * order until none remain or pause is set. It swaps currentTask under the cs lock, whose notifyAll
 * after each task frees callers waiting in cancelTask, cancelTasks or pause. The icon helpers post
 * or remove ongoing notifications by icon id.
 */
package com.solroren.sw.general.networking;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.solroren.sw.general.DbSettingBase;
import com.brinono.ssbs.installer.R;

public class TaskScheduler {

    private static final int ICON_ACTIVE  = R.drawable.ic_fastsync_active;
    private static final int ICON_PASSIVE = R.drawable.ic_fastsync_passive;

    static final int BACKOFF_POLICY_LINEAR_VALUE = 10 * 1000; // 10sec

    static final String SQL_GET_ATTEMPT = "SELECT max(attempt) FROM syncTasks";
    static final String SQL_DEL_TASK = "DELETE FROM syncTasks WHERE [cond]";
    static final String SQL_IS_TASK_EXISTS = "SELECT 1 FROM syncTasks s WHERE " + Task.SQL_CAN_EXECUTE + " LIMIT 1";
    /**
     * volatile so the double-checked locking in get publishes a fully built instance.
     */
    private static volatile TaskScheduler self;
    private Context ctx;
    private Task currentTask = null;
    /**
     * Largest stored attempt, read at the start of run; only rows at or below it are loaded during
     * that run.
     */
    private int attempt;
    private boolean isRunning;
    private boolean paused;
    private static final Object cs = new Object();
    /**
     * Set while a job is scheduled or running, so repeated startHost calls schedule only one job.
     */
    private boolean isHostStarted;

    private TaskScheduler(Context ctx) {
        // Keep reference to the Application Context (it exists very long)
        this.ctx = ctx.getApplicationContext();
        DbSettingBase.init(ctx);
    }

    public static TaskScheduler get(Context ctx) {
        if (self == null) { // Need to be volatile
            synchronized (TaskScheduler.class) {
                if (self == null) {
                    self = new TaskScheduler(ctx);
                }
            }
        }
        return self;
    }

    private void startHost() {
        if (!isHostStarted) {
            isHostStarted = true;
            paused = false;
            JobSchedulerService.schedule(ctx, null);
        }
    }

    private void cancelJob() {
        JobSchedulerService.cancel(ctx);
    }

    /**
     * Returns false at once if a run is active. Otherwise returns whether runnable tasks remain,
     * which the job uses to decide on rescheduling.
     */
    boolean run(Context ctx, Bundle keys) {
        boolean wasStart;
        synchronized (cs) {
            attempt = getAttempt();
            isHostStarted = true;
            if (isRunning)
                return false;
            isRunning = true;
            currentTask = Task.load(ctx, attempt);
        }
        while (currentTask != null && !paused) {
            // Example: a stored max of 2 makes this 3; a task that saves itself now stores 3, so
            // load(ctx, 2) skips it for the rest of this run.
            currentTask.attempt = attempt + 1;
            boolean runAgain = currentTask.execute(ctx);
            synchronized (cs) {
                if (runAgain) {
                    if (!paused) {
                        currentTask = Task.load(ctx, attempt);
                    } else {
                        currentTask = null;
                    }
                } else if (!paused) {
                    currentTask = Task.load(ctx, attempt);
                } else {
                    currentTask = null;
                }
                // Wakes callers blocked in cancelTask, cancelTasks or pause(true) once the task
                // has returned.
                cs.notifyAll();
            }
        }
        synchronized (cs) {
            ++attempt;
            wasStart = isTaskExists();
            paused = false;
            isRunning = false;
            // isHostStarted is still true, so isTaskExists only reports; clearing it when nothing
            // remains lets a later resume schedule a new job.
            isHostStarted = wasStart;
        }
        return wasStart;
    }

    /**
     * Cancels the in-flight task if it owns the row, then deletes the row under the same lock.
     */
    void removeTask(long rowId) {
        synchronized (cs) {
            if (currentTask != null && currentTask.getRowId() == rowId)
                currentTask.cancel(ctx);
            DbSettingBase.execute(SQL_DEL_TASK.replace("[cond]", "rowid=" + rowId));
        }
    }

    public void cancelTask(String taskId, String category, boolean wait) {
        synchronized (cs) {
            if (currentTask != null && currentTask.getTaskId().equals(taskId) && currentTask.getCategory().equals(category)) {
                currentTask.cancel(ctx);
                // wait releases cs so run can finish the task; run's notifyAll wakes this call
                // before the rows are deleted.
                if (wait) {
                    try {
                        cs.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            DbSettingBase.execute(SQL_DEL_TASK.replace("[cond]", "taskId='" + Task.escape(taskId) + "' AND category='" + Task.escape(category) + "'"));
        }
    }

    /**
     * As cancelTask, but for every task of the category.
     */
    public void cancelTasks(String category, boolean wait) {
        synchronized (cs) {
            if (currentTask != null && currentTask.getCategory().equals(category)) {
                currentTask.cancel(ctx);
                if (wait) {
                    try {
                        cs.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            DbSettingBase.execute(SQL_DEL_TASK.replace("[cond]", "category='" + Task.escape(category) + "'"));
        }
    }

    public void pause(boolean wait) {
        synchronized (cs) {
            // Only the first call takes effect until run ends or startHost resets the flag; with
            // wait and a running task, it returns after that task finishes.
            if (!paused) {
                paused = true;
                if (currentTask != null) {
                    currentTask.pause(ctx);
                    if (wait) {
                        try {
                            cs.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void resume() {
        synchronized (cs) {
            // MAX_VALUE - 1 lifts the attempt limit. With no current task a job is scheduled; a
            // better-ranked task instead triggers the running task's pause hook, so when that task
            // returns, run loads the higher-priority one next.
            Task task = Task.load(ctx, Integer.MAX_VALUE - 1);
            if (task != null) {
                if (currentTask == null) {
                    startHost();
                } else if (task.getPriority() > currentTask.getPriority()) {
                    currentTask.pause(ctx);
                }
            }
        }
    }

    /**
     * Any runnable row counts, whatever its attempt; a hit also calls startHost.
     */
    private boolean isTaskExists() {
        synchronized (cs) {
            boolean result;
            try (Cursor cursor = DbSettingBase.open(SQL_IS_TASK_EXISTS)) {
                result = cursor.moveToFirst();
            }
            if (result)
                startHost();
            return result;
        }
    }

    private int getAttempt() {
        synchronized (cs) {
            try (Cursor cursor = DbSettingBase.open(SQL_GET_ATTEMPT)) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }
    }

    /**
     * Posted as ongoing under the icon id, so each call replaces it and hidePassiveIcon removes
     * it.
     */
    static void showPassiveIcon(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATIONS_CHANNEL_ID")
                .setSmallIcon(ICON_PASSIVE)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.label_sync_notify_passive))
                .setOngoing(true)
                .setAutoCancel(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ICON_PASSIVE, builder.build());
    }

    static void hidePassiveIcon(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ICON_PASSIVE);
    }

    /**
     * Reached by tasks through Task.showActiveIcon; its own id lets it sit beside the passive
     * notification.
     */
    static void showActiveIcon(Context context, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATIONS_CHANNEL_ID")
                .setSmallIcon(ICON_ACTIVE)
                .setContentTitle(context.getString(R.string.label_sync_title))
                .setContentText(content)
                .setOngoing(true)
                .setAutoCancel(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ICON_ACTIVE, builder.build());
    }

    static void hideActiveIcon(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ICON_ACTIVE);
    }
}
