package com.quatenix.office.nhn;

import com.quatenix.office.utils.ConfigUtil;

/**
 * Builds and sends one conversion-result record per call. The booleans become "import"/"export"
 * and "true"/"false", and a nonzero resultCode becomes failureType. The finished URL goes to
 * HttpRequestSender; builds where isQuatenixAll is set send nothing.
 */
class NHNConvLog implements NHNConstants {

    static void sendConvLog(String deviceID, boolean isImport, boolean isSuccess, String docType, int resultCode) {
        // Nothing is sent in isQuatenixAll builds.
        if (!ConfigUtil.isQuatenixAll()) {
            String url = getConvLogURL(deviceID, isImport, isSuccess, docType, resultCode);
            NHNService.DEBUG("NHNConvLog.sendConvLog() url : [" + url + "]");
            HttpRequestSender.sendHTTPRequest(url);
        }
    }

    private static String getConvLogURL(String deviceID, boolean isImport, boolean isSuccess, String docType, int resultCode) {
        final String type = isImport ? "import" : "export";
        final String success = isSuccess ? "true" : "false";
        // A resultCode of 0 omits failureType entirely, while 5 adds "&failureType=5".
        return getConvLogURL(deviceID, type, success, docType, resultCode == 0 ? null : "" + resultCode);
    }

    private static String getConvLogURL(String deviceID, String type, String success, String docType, String failureType) {
        String ret = String.format(CONV_LOG_URL, USE_TEST_SERVER ? CONV_LOG_TEST_SERVER : CONV_LOG_SERVER);

        // Null values are left out. With every value present the result looks like
        // "...addConvLog.cmd?userId=D&type=import&success=true&docType=X". If deviceID is null,
        // the first parameter starts with "&" right after "?".
        if (deviceID != null) {
            ret += "userId=" + deviceID;
        }
        if (type != null) {
            ret += "&type=" + type;
        }
        if (success != null) {
            ret += "&success=" + success;
        }
        if (docType != null) {
            ret += "&docType=" + docType;
        }
        if (failureType != null) {
            ret += "&failureType=" + failureType;
        }
        return ret;
    }
}
