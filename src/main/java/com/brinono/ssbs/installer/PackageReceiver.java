package com.brinono.ssbs.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * When the SWE app is installed or changed, its PIN has served its purpose:
 * unregister it with the config server and forget it.
 */
public class PackageReceiver extends BroadcastReceiver {
    public static final String MAIN_PACKAGE = "com.solroren.sw.swe";

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
        Log.d("PackageReceiver", intent.getAction() + ": " + packageName);
        if (packageName == null || !MAIN_PACKAGE.equals(packageName.toLowerCase())) {
            return;
        }
        ConfigUtils configUtils = new ConfigUtils(context);
        String pin = configUtils.getConfigPin();
        if (!pin.isEmpty()) {
            new ConfigRepository(ConfigService.retrofit.create(ConfigService.class)).deleteConfigFromServer(pin);
            configUtils.removePin();
        }
    }
}
