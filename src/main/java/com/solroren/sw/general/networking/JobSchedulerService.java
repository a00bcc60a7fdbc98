/*
 * Android job that runs the stored task queue when a network is present and enqueues itself again
 * while work remains. schedule asks for a near-immediate run, onStartJob moves the work to a new
 * thread that calls TaskScheduler.run, and reschedule enqueues the same job id after a delay.
 * onStopJob sets paused and pauses the scheduler, which stops the worker from finishing or
 * rescheduling on its own.
 */
package com.solroren.sw.general.networking;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

public class JobSchedulerService extends JobService {
    private static final String TAG = "JobSchedulerService";

    private static final Object cs = new Object();

    /**
     * One id for schedule, reschedule and cancel, so a new schedule replaces the pending job
     * instead of adding one.
     */
    private static final int JOB_ID = 27919731;

    /**
     * Written by onStopJob and read by the worker thread once its run ends.
     */
    private boolean paused;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob");
        paused = false;

        // This method is executed from the main thread,
        // so the long-term work is done in a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean networkConnection = Task.checkNetworkConnection(JobSchedulerService.this);
                boolean reschedule = !networkConnection;
                // Milliseconds: a 10 ms retry when offline, raised to 10 s below after a run with
                // network.
                long minPeriod = 10;
                final PersistableBundle extras = params.getExtras();
                if (networkConnection) {
                    // run takes a Bundle, so the persistable extras are copied into one.
                    Bundle extrasCopy = extras != null ? new Bundle(extras) : null;

                    minPeriod = 10 * 1000;
                    TaskScheduler.hidePassiveIcon(JobSchedulerService.this);
                    reschedule = TaskScheduler.get(JobSchedulerService.this).run(JobSchedulerService.this, extrasCopy);
                    if (reschedule)
                        TaskScheduler.showPassiveIcon(JobSchedulerService.this);
                }
                // Not stopped: end the job without system retry and, if tasks remain, enqueue a
                // new one.
                if (!paused) {
                    jobFinished(params, false);
                    Log.d(TAG, "jobFinished: false");
                    if (reschedule) {
                        Log.d(TAG, "reschedule");
                        reschedule(extras, minPeriod);
                    }
                } else {
                    // Stopped: onStopJob asked the system to retry, so the job is ended here only
                    // when no task remains.
                    if (!reschedule)
                        jobFinished(params, false);
                    Log.d(TAG, "job paused: " + reschedule);
                }
            }
        }).start();
        // True keeps the job open until jobFinished is called from the worker.
        return true;
    }

    /** In case we need to cancel/interrupt */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "onStopJob");
        // return true if we need to reschedule the job on failure
        paused = true;
        TaskScheduler.get(this).pause(false);
        return true;
    }

    /**
     * Returns whether JobScheduler accepted the job (a positive result); the 10 s override
     * deadline lets it run even if no network is up by then.
     */
    private boolean reschedule(PersistableBundle extras, long minPeriod) {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(this, JobSchedulerService.class);

        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(TaskScheduler.BACKOFF_POLICY_LINEAR_VALUE, JobInfo.BACKOFF_POLICY_LINEAR)
                .setMinimumLatency(minPeriod)
                .setOverrideDeadline(TaskScheduler.BACKOFF_POLICY_LINEAR_VALUE);
        if (extras != null)
            builder.setExtras(extras);

        int result = jobScheduler.schedule(builder.build());
        Log.d(TAG, "jobScheduler.reschedule = " + result);
        return result > 0;
    }

    static boolean schedule(Context context, PersistableBundle extras) {
        // The passive icon marks a pending run.
        TaskScheduler.showPassiveIcon(context);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(context, JobSchedulerService.class);
        // A 10 ms override deadline lets the job start almost at once even without network.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(TaskScheduler.BACKOFF_POLICY_LINEAR_VALUE, JobInfo.BACKOFF_POLICY_LINEAR)
                .setOverrideDeadline(10);
        if (extras != null)
            builder.setExtras(extras);
        int result = jobScheduler.schedule(builder.build());
        Log.d(TAG, "jobScheduler.schedule = " + result);
        return result > 0;
    }

    /**
     * Drops any pending job with the shared id and hides the passive icon.
     */
    static void cancel(Context context) {
        Context ctx = context.getApplicationContext();
        JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
        TaskScheduler.hidePassiveIcon(context);
    }
}
