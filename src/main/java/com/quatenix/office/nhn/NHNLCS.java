package com.quatenix.office.nhn;

/**
 * Sends LCS visit pings. getLCSUrl URL-encodes LCS_CLIENT, appends optional du and ni, and fills
 * the test or production template. sendLCS passes that URL to HttpRequestSender along with
 * getAppInfo, the "nApps (...)" string that NHNService also returns as the LCS user agent. test1
 * and test2 only write these values to the debug log.
 */
class NHNLCS implements NHNConstants {

    static final void test1() {
        NHNService.DEBUG("TEST:NHNLCS.getLCSUrl:[" + getLCSUrl(null, null) + "]");
    }

    static final void test2() {
        NHNService.DEBUG("TEST:NHNLCS.getAppInfo:[" + getAppInfo() + "]");
    }

    static void sendLCS(String du, String ni) {
        final String lcsURL = getLCSUrl(du, ni);
        NHNService.DEBUG("NHNLCS.sendLCS() lcsURL : [" + lcsURL + "], appInfo : [" + getAppInfo() + "]");
        HttpRequestSender.sendLCSRequest(lcsURL, getAppInfo());
    }

    private static final String getLCSUrl(String du, String ni) {
        String encodedURL = NHNService.getEncodedURL(LCS_CLIENT);
        // du and ni are appended after encoding, so they go into the URL as given; a null value is
        // left out.
        if (du != null) {
            encodedURL += "&du=" + du;
        }
        if (ni != null) {
            encodedURL += "&ni=" + ni;
        }
        final String ret = String.format(USE_TEST_SERVER ? LCS_TEST_URL : LCS_URL, encodedURL);
        NHNService.DEBUG("LCS_URL:\"" + ret + "\"");
        return ret;
    }

    static final String getAppInfo() {
        return String.format(LCS_NAPPS_FORMAT, ApplicationInfo.getOSInformation(), ApplicationInfo.getDeviceInformation(), ApplicationInfo.getApplicationID(), ApplicationInfo.getApplicationVersion());
    }
}
