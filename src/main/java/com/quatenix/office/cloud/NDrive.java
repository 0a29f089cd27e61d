package com.quatenix.office.cloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The NDrive app, another program: it picks files and hands back their local copies.
 */
public class NDrive {
    public static final String PACKAGE_NAME = "com.nhn.android.ndrive";

    /**
     * The uri that opens the NDrive app's file picker.
     */
    public static Uri createOpenUri() {
        return Uri.parse("ndrive://open");
    }

    /**
     * Starts the intent in the NDrive app for a result when the app handles it; otherwise opens the
     * app's install page in the market.
     */
    public static void startNdriveOrMoveToInstallPage(Activity activity, Intent intent, int requestCode) {
        intent.setPackage(PACKAGE_NAME);
        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME)));
        }
    }
}
