/*
 * Base for persistent work items kept as rows of syncTasks. save parcels the subclass into the
 * state blob and any error into a Serializable blob, then inserts or updates its row. The load
 * overloads pick one row by a condition, highest priority then lowest rowid first, and rebuild the
 * object, restoring id, category, priority, attempt and error from the columns. TaskScheduler
 * calls execute, cancel and pause, which forward to the subclass hooks.
 */
package com.solroren.sw.general.networking;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.solroren.sw.general.DbSettingBase;
import com.brinono.ssbs.installer.R;

import java.util.ArrayList;

public abstract class Task implements Parcelable {
    /**
     * SQL_LOAD_TASK orders by priority DESC, so larger values run first.
     */
    public static final int PRIORITY_UPDATE = -1;
    public static final int PRIORITY_CONTENT = 0;
    public static final int PRIORITY_SYNC = 2;
    public static final int PRIORITY_FIRST_SYNC = 3;
    public static final int PRIORITY_EMPTY = -32768;
    public static final int PRIORITY_IDLE = -32767;
    public static final int PRIORITY_OLD_SYNC = 32767;
    public static final String EXTRA_DB_NAME = Task.class.getName() + ".EXTRA_DB_NAME";
    public static final String EXTRAS_ERROR = Task.class.getName() + ".EXTRAS_ERROR";
    public static final String EXTRAS_TASK = Task.class.getName() + ".EXTRAS_TASK";

    private static final int NOTIFICATION_ERROR_ID = R.drawable._ic_notification_error; // drawable id doubles as a unique notification id
    /**
     * [cond] takes a WHERE condition; the alias s lets SQL_CAN_EXECUTE refer to the candidate row,
     * and the column order fixes the indexes read in load(Context, Cursor).
     */
    private static final String SQL_LOAD_TASK = "SELECT rowid,taskId,category,priority,attempt,state,errorTag,error FROM syncTasks s WHERE [cond] ORDER BY priority DESC,rowid LIMIT 1";
    private static final String SQL_NEW_TASK = "INSERT INTO syncTasks(taskId,category,priority,attempt,state,errorTag,error)VALUES(?,?,?,0,?,?,?)";
    private static final String SQL_SAVE_TASK = "UPDATE syncTasks SET state=?,attempt=?,errorTag=?,error=? WHERE rowid=?";
    /**
     * Gives the newest rowid of a taskId and category pair, or NULL if none; both values go in
     * through escape.
     */
    private static final String SQL_GET_LAST_TASK = "SELECT max(rowid) FROM syncTasks WHERE taskId='[taskId]' AND category='[category]'";
    /**
     * True when no row of the same pair up to this one has an errorTag. With rows 5 (failed) and 7
     * of one pair, neither qualifies, so a failure holds back later work of that pair.
     */
    static final String SQL_CAN_EXECUTE = "NOT EXISTS(SELECT 1 FROM syncTasks t WHERE t.rowid<=s.rowid AND t.taskId=s.taskId AND t.category=s.category AND t.errorTag IS NOT NULL)";

    /**
     * writeToParcel writes BINARY_VERSION_MAX, and the Parcel constructor rejects any version
     * outside this range with BadParcelableException.
     */
    private static final int BINARY_VERSION_MIN = 1;
    private static final int BINARY_VERSION_MAX = 1;

    private int priority;
    private String taskId;
    private String category;
    /**
     * 0 until the first save, which then inserts instead of updating.
     */
    private long rowId;
    private String errorTag;
    private Exception error;

    /**
     * Set by TaskScheduler before each execute and written by save on update; new rows store 0.
     */
    int attempt;

    protected Task(String taskId, String category, int priority) {
        this.taskId = taskId;
        this.category = category;
        this.priority = priority;
    }

    final boolean execute(@NonNull Context ctx) {
        return onExecute(ctx);
    }

    protected abstract boolean onExecute(@NonNull Context ctx);

    final void cancel(@NonNull Context ctx) {
        onCancel(ctx);
    }

    protected abstract void onCancel(@NonNull Context ctx);

    final void pause(@NonNull Context ctx) {
        onPause(ctx);
    }

    protected abstract void onPause(@NonNull Context ctx);

    public static boolean checkNetworkConnection(@NonNull Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /** Escapes a value for use inside a single-quoted SQL literal. */
    static String escape(String value) {
        // Doubles single quotes, so a'b becomes a''b; callers that pass the result to
        // String.replace need taskId and category to be non-null.
        return value == null ? null : value.replace("'", "''");
    }

    public static long isTaskExists(String taskId, String category) {
        try (Cursor cur = DbSettingBase.open(SQL_GET_LAST_TASK.replace("[taskId]", escape(taskId)).replace("[category]", escape(category)))) {
            // max() always yields one row; NULL there means no match and gives 0.
            return cur.moveToFirst() && !cur.isNull(0) ? cur.getLong(0) : 0;
        }
    }

    /**
     * Kept in memory until the next save; once stored, a non-null errorTag blocks the pair through
     * SQL_CAN_EXECUTE.
     */
    protected void setError(@NonNull String errorTag, @NonNull Exception error) {
        this.errorTag = errorTag;
        this.error = error;
    }

    public final long getRowId() {
        return rowId;
    }

    public final int getPriority() {
        return priority;
    }

    public final String getTaskId() {
        return taskId;
    }

    public final String getCategory() {
        return category;
    }

    protected final void remove() {
        DbSettingBase.execute(TaskScheduler.SQL_DEL_TASK.replace("[cond]", "rowid=" + rowId));
    }

    public final String getErrorTag() {
        return errorTag;
    }

    public final Exception getError() {
        return error;
    }

    /**
     * writeValue records the subclass's class name, letting load rebuild it through readValue and
     * its CREATOR. The parcel is recycled and obtained again before the error is written, so the
     * two blobs stay separate.
     */
    public final void save(Context ctx) {
        byte[] state;
        byte[] error = null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeValue(this);
            state = parcel.marshall();
            if (this.error != null) {
                parcel.recycle();
                parcel = Parcel.obtain();
                parcel.writeSerializable(this.error);
                error = parcel.marshall();
            }
        } finally {
            parcel.recycle();
        }

        // The new rowid is read back as the newest row of this pair.
        if (rowId == 0) {
            DbSettingBase.executeBind(SQL_NEW_TASK, new Object[] { taskId, category, priority, state, errorTag, error });
            try (Cursor cur = DbSettingBase.open(SQL_GET_LAST_TASK.replace("[taskId]", escape(taskId)).replace("[category]", escape(category)))) {
                cur.moveToFirst();
                rowId = cur.getLong(0);
            }
        } else {
            // Updates leave taskId, category and priority as first stored.
            DbSettingBase.executeBind(SQL_SAVE_TASK, new Object[] { state, attempt, errorTag, error, rowId });
        }
    }

    /**
     * resume then schedules the job host or pauses a running task of lower priority.
     */
    public final void saveAndRun(Context ctx) {
        save(ctx);
        TaskScheduler.get(ctx).resume();
    }

    public static Task getLastTask(Context ctx, String taskId, String category) {
        // If the pair has no rows, the subquery gives NULL, rowid=(NULL) matches nothing and null
        // is returned.
        return load(ctx, "rowid=(" + SQL_GET_LAST_TASK.replace("[taskId]", escape(taskId)).replace("[category]", escape(category)) + ')');
    }

    public static Task load(Context ctx, long rowId) {
        return load(ctx, "rowid=" + rowId);
    }

    /**
     * Next runnable task: not blocked by an error and with attempt at most maxAttempt.
     */
    static Task load(Context ctx, int maxAttempt) {
        return load(ctx, SQL_CAN_EXECUTE + " AND attempt<=" + maxAttempt);
    }

    public static Task load(Context ctx, String taskId, String category) {
        return load(ctx, "taskId='" + escape(taskId) + "' AND category='" + escape(category) + "'");
    }

    /**
     * Only the first failed task in load order is reported.
     */
    public static void checkErrorsAndNotify(@NonNull Context ctx) {
        Task task = getFirstError(ctx);
        if (task != null)
            showErrorNotification(ctx, task);
    }

    protected static void showErrorNotification(Context ctx, Task task) {
        showErrorNotification(ctx, task.getError().getLocalizedMessage(), (PendingIntent) null);
    }

    protected static void showErrorNotification(@NonNull Context ctx, @NonNull String tag, @NonNull Exception error) {
        showErrorNotification(ctx, error.getLocalizedMessage(), (PendingIntent) null);
    }

    /**
     * All error notifications share one id, so each replaces the last; a null pi leaves no tap
     * action.
     */
    private static void showErrorNotification(Context ctx, String message, PendingIntent pi) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "NOTIFICATIONS_CHANNEL_ID")
                .setSmallIcon(NOTIFICATION_ERROR_ID)
                .setContentTitle(ctx.getResources().getString(R.string.label_sync_service_error))
                .setContentText(message)
                .setTicker(message)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(pi);

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ERROR_ID, builder.build());
    }

    protected static void showActiveIcon(Context ctx, String message) {
        TaskScheduler.showActiveIcon(ctx, message);
    }

    protected static void hideActiveIcon(Context ctx) {
        TaskScheduler.hideActiveIcon(ctx);
    }

    public static Task[] getErrors(Context ctx) {
        return getErrors(ctx, false);
    }

    public static Task getFirstError(Context ctx) {
        Task[] tasks = getErrors(ctx, true);
        if (tasks.length > 0)
            return tasks[0];
        return null;
    }

    /**
     * Drops LIMIT 1 from the load query so every failed row comes back in priority then rowid
     * order; single keeps only the first.
     */
    private static Task[] getErrors(Context ctx, boolean single) {
        ArrayList<Task> tasks = new ArrayList<>();
        try (Cursor cur = DbSettingBase.open(SQL_LOAD_TASK.replace("[cond]", "errorTag IS NOT NULL").replace(" LIMIT 1", ""))) {
            if (single) {
                if (cur.moveToNext())
                    tasks.add(load(ctx, cur));
            } else {
                while (cur.moveToNext())
                    tasks.add(load(ctx, cur));
            }
        }
        return tasks.toArray(new Task[tasks.size()]);
    }

    private static Task load(Context ctx, String cond) {
        try (Cursor cur = DbSettingBase.open(SQL_LOAD_TASK.replace("[cond]", cond))) {
            return cur.moveToFirst() ? load(ctx, cur) : null;
        }
    }

    /**
     * Indexes follow the column list of SQL_LOAD_TASK. The column values overwrite whatever the
     * subclass parcel restored.
     */
    private static Task load(Context ctx, Cursor cur) {
        long rowId = cur.getLong(0);
        String taskId = cur.getString(1);
        String category = cur.getString(2);
        int priority = cur.getInt(3);
        int attempt = cur.getInt(4);
        byte[] state = cur.getBlob(5);
        String errorTag = cur.getString(6);
        byte[] error = cur.getBlob(7);
        Task task;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(state, 0, state.length);
            parcel.setDataPosition(0);
            task = (Task) parcel.readValue(ctx.getClassLoader());

            task.rowId = rowId;
            task.taskId = taskId;
            task.category = category;
            task.priority = priority;
            task.attempt = attempt;
            task.errorTag = errorTag;
            if (error != null) {
                parcel.recycle();
                parcel = Parcel.obtain();
                parcel.unmarshall(error, 0, error.length);
                parcel.setDataPosition(0);
                task.error = (Exception) parcel.readSerializable();
            }
        } finally {
            parcel.recycle();
        }
        return task;
    }

    /**
     * Subclass parcel constructors call this first so the version int is read before their fields,
     * matching writeToParcel when subclasses call super first.
     */
    protected Task(Parcel in) {
        int version = in.readInt();
        if (version < BINARY_VERSION_MIN || version > BINARY_VERSION_MAX) {
            throw new BadParcelableException("Incorrect version of " + getClass().getName() + ": " + version);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(BINARY_VERSION_MAX);
    }
}
