/*
 * Checks whether one specific app package is installed and reads its version name; the dialog's
 * selectVersion uses both answers to decide whether to download.
 */
package com.brinono.ssbs.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

class SWPackageManager {
    private final Context context;

    SWPackageManager(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty string, never null, when the package is absent or its lookup fails.
     */
    String checkSWECurrentVersion() {
        final String packageName = getMainPackageName();
        return packageName != null ? retrieveAppVersion(packageName) : "";
    }

    boolean isSWEAppInstalled() {
        return getMainPackageName() != null;
    }

    /**
     * Scans every installed application and stops at the first one whose name is in a one-entry
     * list; returns null if none matches.
     */
    private String getMainPackageName() {
        String packageName = null;
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (Arrays.asList("com.solroren.sw.SWE").contains(packageInfo.packageName)) {
                packageName = packageInfo.packageName;
                break;
            }
        }
        return packageName;
    }

    /**
     * The lookup can still fail, for example if the package was removed after the scan; the result
     * then stays empty.
     */
    private String retrieveAppVersion(String packageName) {
        String result = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }
}
