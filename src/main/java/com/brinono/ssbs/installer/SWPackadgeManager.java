/*
 * Checks whether an app whose package name appears in PackageReceiver.MAIN_PACKAGE is installed,
 * and reads that app's version name. Both package-visible checks go through getMainPackageName,
 * which scans the installed applications on every call.
 */
package com.brinono.ssbs.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

class SWPackadgeManager {
    private Context context;

    SWPackadgeManager(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty string when no matching app is installed or when its package info cannot be
     * read.
     */
    String checkSWECurrentVersion() {
        String version = "";

        String packageName = getMainPackageName();

        if (packageName != null)
            version = retrieveAppVersion(packageName);

        return version;
    }

    boolean isSWEAppInstalled() {
        return getMainPackageName() != null;
    }

    private String getMainPackageName() {
        final List<ApplicationInfo> packages;
        PackageManager packageManager;

        packageManager = context.getPackageManager();
        packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            // The installed name is lowercased before the lookup, so a MAIN_PACKAGE entry matches
            // only if it is stored in lowercase. The name is returned in its original case so that
            // getPackageInfo can find it.
            if (Arrays.asList(PackageReceiver.MAIN_PACKAGE).contains(packageInfo.packageName.toLowerCase())) {
                return packageInfo.packageName;
            }
        }

        return null;
    }

    private String retrieveAppVersion(String pkgName) {
        String version = "";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }


}
