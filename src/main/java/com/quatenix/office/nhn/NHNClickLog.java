package com.quatenix.office.nhn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.quatenix.office.speedlog.SpeedLogManager;

import java.util.UUID;

/**
 * The device id of the logs, and the screen lifecycle hooks that log visits (LCS) and page timings
 * (SpeedLogManager).
 */
public class NHNClickLog {

    private static final String PREFS_NAME = "nhn_click_log";
    private static final String KEY_UNIQUE_DEVICE_ID = "unique_device_id";

    /**
     * Made on the first call and kept in SharedPreferences, so it stays the same across starts.
     */
    static synchronized String getUniqueDeviceId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = pref.getString(KEY_UNIQUE_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString(KEY_UNIQUE_DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * A screen calls these from its own lifecycle methods of the same names.
     */
    public static class Lifecycle {

        /**
         * Sends the LCS visit with the device id.
         */
        public static void onCreate(Activity activity) {
            NHNLCS.sendLCS(getUniqueDeviceId(activity), null);
        }

        /**
         * Starts the activity's page timing; its beacon is queued 0.5 s after the data is loaded.
         */
        public static void onResume(Activity activity) {
            SpeedLogManager speedLog = SpeedLogManager.getInstance();
            speedLog.setUserAgent(NHNService.getLCSUserAgent());
            final String bCookie = NHNService.getLCSBCookie();
            if (bCookie != null) {
                speedLog.setBCookie(bCookie);
            }
            speedLog.setCurPage(activity.getClass());
            speedLog.didLoadData();
        }

        public static void onPause(Activity activity) {
            SpeedLogManager.getInstance().setPrevPage(activity.getClass());
        }

        public static void onDestroy(Activity activity) {
            SpeedLogManager.getInstance().willCancelAllData();
        }
    }
}
