package com.quatenix.office.nhn;

import android.content.Context;

import com.nhncorp.nelo2.android.NeloLog;
import com.quatenix.office.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Serves as the public entry point to the package-private nhn logging classes. initNELO calls
 * ApplicationInfo.init before reading the app version and before the LCS and nClicks self-tests
 * format app info. The NELO calls (init, custom message, user id) are sent only when ENABLE_NELO
 * is set, and otherwise produce just a debug line. The remaining methods delegate to NHNnClicks,
 * NHNConvLog, NHNLCS, NHNClickLog and HttpRequestSender.
 */
public class NHNService implements NHNConstants, INClicks {

    private static final boolean isNELOEnabled() {
        return NHNConstants.ENABLE_NELO;
    }

    static final void DEBUG(String msg) {
        Logger.d("[NELO]:" + msg);
    }

    public static void initNELO(Context context) {

        // Runs first because getApplicationVersion below and the test calls at the end read
        // ApplicationInfo.
        ApplicationInfo.init(context);

        final String appID;
        // Non-release builds report to the test project id.
        if (USE_TEST_SERVER) {
            appID = NELO_TEST_PRJ_ID;
        } else {
            appID = NELO_PRJ_ID;
        }
        final String appVer = ApplicationInfo.getApplicationVersion();
        DEBUG("NeloLog.init(" + NELO_SERVER_ADDRESS + "," + NELO_SERVER_PORT + "," + appID + "," + appVer + ")");

        if (isNELOEnabled()) {
            NeloLog.init(context, NELO_SERVER_ADDRESS, NELO_SERVER_PORT, appID, appVer);
        } else {
            DEBUG("NeloLog.init() : NELO Logging Disabled !!!");
        }

        // These calls only write formatted values to the debug log.
        NHNLCS.test1();
        NHNLCS.test2();

        NHNnClicks.test1();
        NHNnClicks.test2();
    }

    private static boolean isAlNum(char chr) {
        return (((chr >= '0') && (chr <= '9'))
                || ((chr >= 'a') && (chr <= 'z'))
                || ((chr >= 'A') && (chr <= 'Z')));
    }

    /**
     * The value is stored under NELO_CUSTOM_KEY until clearDocumentName removes it.
     */
    public static void setDocumentName(String filename) {
        DEBUG("NeloLog.putCustomMessage(" + NELO_CUSTOM_KEY + "," + filename + ")");
        if (isNELOEnabled()) {
            NeloLog.putCustomMessage(NELO_CUSTOM_KEY, filename);
        }
    }

    public static void clearDocumentName() {
        DEBUG("NeloLog.clearCustomMessage()");
        if (isNELOEnabled()) {
            NeloLog.clearCustomMessage();
        }
    }

    public static void setUserID(String id) {
        DEBUG("NeloLog.setUserID(" + id + ")");
        if (isNELOEnabled()) {
            NeloLog.setUserID(id);
        }
    }

    /**
     * Returns null when the encoding is reported unsupported, after printing the stack trace.
     */
    final static String getEncodedURL(String str) {
        String encodedURL = null;

        try {
            encodedURL = URLEncoder.encode(str, URL_ENCODING);
        } catch (UnsupportedEncodingException e) {
            DEBUG("NHNService.getEncodedURL : throws UnsupportedEncodingException");
            e.printStackTrace();
        }
        return encodedURL;
    }

    public static void sendNClicks(int id) {
        NHNnClicks.sendNClicks(id);
    }


    /**
     * Forwards to NHNnClicks, which picks one of the three ids by docType.
     */
    public static void sendNClicks(int docType, int word, int slide, int cell) {
        NHNnClicks.sendNClicks(docType, word, slide, cell);
    }

    private static String getUniqueDeviceId(Context context) {
        return NHNClickLog.getUniqueDeviceId(context);
    }

    /**
     * Conversion log result.
     */
    public static void sendConvLog(Context context, boolean isImport, boolean isSuccess, String docType, int resultCode) {
        // The device id comes from NHNClickLog and becomes the userId parameter of the conversion
        // URL.
        final String deviceID = getUniqueDeviceId(context);
        NHNConvLog.sendConvLog(deviceID, isImport, isSuccess, docType, resultCode);
    }

    public static String getLCSUserAgent() {
        return NHNLCS.getAppInfo();
    }

    public static String getLCSBCookie() {
        return HttpRequestSender.getLCSBCookie();
    }

    public static String getNClicksUserAgent() {
        return NHNnClicks.getAppInfo();
    }

    public static String getNClicksReferer() {
        return NHNnClicks.getReferer();
    }

}
