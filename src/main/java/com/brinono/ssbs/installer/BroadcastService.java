/*
 * Keeps a package receiver registered for as long as the service runs, and the receiver listens
 * for package added and changed broadcasts. onCreate puts the service in the foreground on Android
 * O and later. onStartCommand registers the receiver on the first start only, and onDestroy
 * unregisters it.
 */
package com.brinono.ssbs.installer;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class BroadcastService extends Service {

    private PackageReceiver mPackageReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start commands can arrive more than once, so the null check keeps the same receiver from
        // being registered twice.
        if (mPackageReceiver == null) {
            Log.e("BroadcastService", "BroadcastService start");
            mPackageReceiver = new PackageReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Package broadcasts carry a package: URI as their data, so without this scheme the
            // filter would match none of them.
            intentFilter.addDataScheme("package");
            registerReceiver(mPackageReceiver, intentFilter);
        }
        // Sticky, so after killing the service the system recreates it and calls this again, which
        // registers a fresh receiver.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForegroundService() {
        Notification notification = new NotificationCompat.Builder(this, MainBoard.NOTIFICATIONS_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.broadcast_service_is_running))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        // Notification ID 2; startForeground does not accept an ID of zero.
        startForeground(2, notification);
    }

    @Override
    public void onDestroy() {
        Log.e("BroadcastService", "BroadcastService end");
        // Unregisters only when onStartCommand has registered the receiver, because unregistering
        // an unknown receiver throws.
        if (mPackageReceiver != null)
            unregisterReceiver(mPackageReceiver);
        super.onDestroy();
    }

}
