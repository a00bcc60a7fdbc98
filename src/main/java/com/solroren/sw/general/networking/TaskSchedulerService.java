/*
 * Runs TaskScheduler jobs on background threads inside a foreground service that stays up while at
 * least one job is running. start binds to the service, passes the runner to startRunner through
 * the binder, and then unbinds. startRunner counts active runners under the service lock and
 * starts the service explicitly for the first runner, so the service outlives the unbind. Each
 * runner thread decrements the count when it ends and stops the service once the count reaches
 * zero. onStartCommand posts the notification that Android O requires after
 * startForegroundService.
 */
package com.solroren.sw.general.networking;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.brinono.ssbs.installer.R;

import org.apache.log4j.Logger;

public class TaskSchedulerService extends Service {
    private static final Logger LOG = Logger.getLogger(TaskSchedulerService.class);
    private static final int NOTIFICATION_ID = TaskSchedulerService.class.hashCode();
    private static final int ICON = R.drawable.ic_fastsync_active;
    /**
     * Number of runner threads still active; it is read and changed only while synchronized on the
     * service.
     */
    int counter;

    class Binder extends android.os.Binder {
        TaskSchedulerService getHost() {
            return TaskSchedulerService.this;
        }
    }

    private Binder mBinder = new Binder();

    private void startRunner(final TaskScheduler runner) {
        LOG.debug("enter startRunner");
        synchronized (this) {
            counter++;
            // Only the step from zero to one starts the service. For example, a second runner that
            // arrives while one is active sees a counter of 2 and skips this block.
            if (counter == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, getClass()));
                } else {
                    startService(new Intent(this, getClass()));
                }
            }
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                LOG.debug("start Runner");
                try {
                    // Repeats while run returns true. Between rounds it waits 10 seconds, then
                    // polls every 10 seconds until a network connection is available.
                    while (runner.run(TaskSchedulerService.this, null)) {
                        Thread.sleep(10000);
                        while (!Task.checkNetworkConnection(TaskSchedulerService.this))
                            Thread.sleep(10000);
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs on normal exit and on interruption alike, so the count stays balanced,
                    // and the last runner to finish stops the service.
                    synchronized (TaskSchedulerService.this) {
                        counter--;
                        if (counter == 0)
                            stopSelf();
                    }
                }
                LOG.debug("finish Runner");
            }
        }).start();
        LOG.debug("leave startRunner");
    }

    static void start(final Context ctx, final TaskScheduler runner) {
        ServiceConnection sc = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((Binder) service).getHost().startRunner(runner);
                // Unbinding right away is fine because the first runner has started the service,
                // and that keeps the service alive after the binding ends.
                ctx.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        ctx.bindService(new Intent(ctx, TaskSchedulerService.class), sc, Context.BIND_AUTO_CREATE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.debug("onStartCommand");
        showIcon(this);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    static void showIcon(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "NOTIFICATIONS_CHANNEL_ID")
                .setSmallIcon(ICON)
                .setContentTitle(service.getString(com.solroren.swe.sync.net.R.string.app_name))
                .setContentText(service.getString(R.string.label_sync_title))
                .build();
        // Tapping the notification sends a new start command to the same service class, and that
        // command only reposts this notification.
        notification.contentIntent = PendingIntent.getService(service,
                123, new Intent(service, service.getClass()), 0);
        service.startForeground(NOTIFICATION_ID, notification);
    }
}
