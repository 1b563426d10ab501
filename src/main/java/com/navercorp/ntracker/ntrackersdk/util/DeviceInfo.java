/*
 * Reads device and app facts once, in the constructor, and returns them unchanged through getters;
 * only isFirstOpen is looked up again on each call. The package info, network operator and storage
 * reads are wrapped in try blocks and keep an empty string or zero when they fail. The screen
 * size, display size and Android ID reads have no such guard.
 */
package com.navercorp.ntracker.ntrackersdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Device and app facts that the logs carry. Read once, when the context is initialized.
 */
public class DeviceInfo {
    private final String platformVersion = Build.VERSION.RELEASE;
    private final String model = Build.MODEL;
    private final String packageName;
    private String appVersionName = "";
    private long appVersionCode = 0;
    private final String screenSizeType;
    private String mccMnc = "";
    /**
     * The wall-clock time of the last boot, found as now minus the time since boot: 1,000,000 ms
     * now and 400,000 ms since boot gives 600,000.
     */
    private final long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private final String displayResolution;
    /**
     * Taken from the default locale when the object is built; a later locale change does not
     * update it.
     */
    private final String language = Locale.getDefault().getLanguage();
    private long storageSize = 0;
    private final String androidId;

    public DeviceInfo(Context context) {
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersionName = info.versionName == null ? "" : info.versionName;
            // API 28 and later give the long version code; older releases use the deprecated int
            // field.
            appVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
        }

        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The LARGE and XLARGE size buckets count as tablet, and SMALL, NORMAL and undefined count
        // as phone.
        screenSizeType = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";

        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service or a null operator keeps the empty default.
            if (telephony != null && telephony.getNetworkOperator() != null) {
                mccMnc = telephony.getNetworkOperator();
            }
        } catch (Exception ignored) {
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width by height in pixels, such as 1080x2400.
        displayResolution = metrics.widthPixels + "x" + metrics.heightPixels;

        try {
            // The total size of the data partition in bytes, not the free space; it stays 0 if
            // StatFs throws.
            storageSize = new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        } catch (Exception ignored) {
        }

        // Settings.Secure.getString returns null when the setting has no value, so this getter can
        // return null.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getModel() {
        return model;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public String getScreenSizeType() {
        return screenSizeType;
    }

    public String getMccMnc() {
        return mccMnc;
    }

    public long getBootTime() {
        return bootTime;
    }

    public String getDisplayResolution() {
        return displayResolution;
    }

    public String getLanguage() {
        return language;
    }

    public long getStorageSize() {
        return storageSize;
    }

    public String getAndroidId() {
        return androidId;
    }

    /**
     * True only on the first call after the app's data was cleared; see SharedPreferenceManager.
     */
    public boolean isFirstOpen() {
        // Delegates on every call instead of caching, so repeated calls can return different
        // results.
        return SharedPreferenceManager.INSTANCE.isFirstOpen();
    }
}
