/*
 * Registers a PackageReceiver for the whole app process so it hears package-added and
 * package-changed broadcasts that carry a package: data URI. Registration happens in onCreate and
 * unregistration in onTerminate, tying the receiver to the application object's lifetime.
 */
package com.brinono.ssbs.installer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class LoaderApplication extends Application {
    private static final String TAG = "LoaderApplication";

    private final PackageReceiver mPackageReceiver = new PackageReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        registerPackageActionReceiver();
    }

    private void registerPackageActionReceiver() {
        IntentFilter packageActionFilter = new IntentFilter();
        packageActionFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageActionFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packageActionFilter.addDataScheme("package");
        // Android 13 (TIRAMISU) adds the overload that takes export flags, and here the receiver
        // is registered as exported. Older versions use the two-argument call. The returned sticky
        // intent, if any, is only logged.
        Intent stickyIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? registerReceiver(mPackageReceiver, packageActionFilter, Context.RECEIVER_EXPORTED)
                : registerReceiver(mPackageReceiver, packageActionFilter);
        Log.d(TAG, "registerPackageActionReceiver: intent = [" + stickyIntent + "]");
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(mPackageReceiver);
        super.onTerminate();
    }
}
