package com.quatenix.office.nhn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Application, OS and device values put into the logs. init must run before
 * getApplicationVersion, which returns null until then.
 */
class ApplicationInfo implements NHNConstants {

    private static String applicationVersion = null;

    static void init(Context context) {
        try {
            applicationVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            NHNService.DEBUG("ApplicationInfo.init : " + e);
        }
    }

    static String getApplicationID() {
        return APPLICATION_ID;
    }

    /**
     * The package's versionName, e.g. "1.1.8".
     */
    static String getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * For example "Android 15".
     */
    static String getOSInformation() {
        return OS_VERSION_PREFIX + " " + Build.VERSION.RELEASE;
    }

    static String getDeviceInformation() {
        return Build.MODEL;
    }
}
