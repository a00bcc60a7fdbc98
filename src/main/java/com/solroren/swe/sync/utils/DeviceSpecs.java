/*
 * Gathers identifiers for the license request into public fields that default to empty strings.
 * get fills the Android ID, IMEI and Wi-Fi MAC in turn; a RuntimeException from telephony or Wi-Fi
 * just leaves that field empty. The hardware and OS strings come from Build when the object is
 * constructed.
 */
package com.solroren.swe.sync.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * What the device tells about itself, for the license request: empty where Android refuses.
 */
public class DeviceSpecs {
    public static final boolean INSIDE_EMULATOR = Build.FINGERPRINT.startsWith("generic")
            || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");

    public String androidId = "";
    public String imei = "";
    public String wifiMac = "";
    public String hardware = Build.HARDWARE;
    public String os = "Android " + Build.VERSION.RELEASE;

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static DeviceSpecs get(Context context) {
        DeviceSpecs specs = new DeviceSpecs();
        specs.androidId = orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager gives a NullPointerException and a missing permission gives
            // a SecurityException. Both are RuntimeExceptions, so either one leaves imei empty.
            specs.imei = orEmpty(tm.getImei());
        } catch (RuntimeException e) {
            // no permission, or no phone
        }
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            specs.wifiMac = orEmpty(wm.getConnectionInfo().getMacAddress());
        } catch (RuntimeException e) {
            // no permission, or no wifi
        }
        return specs;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
