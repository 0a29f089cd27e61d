package com.quatenix.office.nhn;

import com.quatenix.office.Logger;
import com.quatenix.office.log.LoggingManager;
import com.quatenix.office.utils.ConfigUtil;

/**
 * Turns click ids into stats events. An id indexes NCLICKS_TABLE, and columns 1 to 3 of that row
 * supply the screen, category and action passed to LoggingManager.onUserAction. NCS builds and
 * isQuatenixAll builds return before any lookup. The class also formats the nClicks user agent and
 * referer that NHNService hands out, and holds helpers that build click URLs with the build's nsc.
 */
class NHNnClicks implements NHNConstants, INClicks {

    static void test1() {
        NHNService.DEBUG("TEST:NHNnClicks.getAppInfo:[" + getAppInfo() + "]");
    }

    static void test2() {
    }

    static void sendNClicks(int id) {
        // NCS and isQuatenixAll builds never send clicks.
        if (ConfigUtil.isNCS()) {
            Logger.d("[NCLICKS] Do not send nClicks in NCS Ver.");
            return;
        }

        if (ConfigUtil.isQuatenixAll()) {
            return;
        }

        final String screen = getScreen(id);
        final String category = getCategory(id);
        final String action = getAction(id);
        LoggingManager.onUserAction(screen, category, action);
    }

    static void sendNClicks(int docType, int word, int slide, int cell) {

        // For docType 2 with slide 17, id 17 is sent. An unknown docType leaves id at 0, and 0
        // counts as no event, so table row 0 can never be sent through this overload.
        int id = 0;
        // docType: 1 = word, 2 = slide, 3 = cell
        switch (docType) {
            case 1:
                id = word;
                break;
            case 2:
                id = slide;
                break;
            case 3:
                id = cell;
                break;
        }
        if (id != 0) {
            sendNClicks(id);
        }
    }

    private static String getIDString(int id) {
        return getString(id, 0);
    }

    /**
     * Column 1 serves both as the click code and, through getScreen, as the screen name.
     */
    private static String getClickCode(int id) {
        return getString(id, 1);
    }

    private static String getScreen(int id) {
        return getString(id, 1);
    }

    private static String getCategory(int id) {
        return getString(id, 2);
    }

    private static String getAction(int id) {
        return getString(id, 3);
    }

    private static String getNSC() {
        return ConfigUtil.isNaver() ? NCLICKS_NCS_FOR_NAVER :
                ConfigUtil.isWorks() ? NCLICKS_NCS_FOR_WORKS : NCLICKS_NCS_FOR_NCS;
    }

    private static String getString(int id, int key) {
        // An out-of-range id yields null for every column, and those nulls pass on to onUserAction
        // unchanged.
        if (id < 0 || id >= NCLICKS_TABLE.length)
            return null;
        return NCLICKS_TABLE[id][key];
    }

    private static String getNClicksURL(String nsc, String clickCode) {
        // Uses the defaults: no rank, redirect "0", no id, and "about:blank" as the target. This
        // gives "...cc?a=CODE&nsc=NSC&m=0&u=about%3Ablank".
        return getNClicksURL(nsc, clickCode, null, "0", null, "about:blank");
    }

    private static String getNClicksURL(String nsc, String clickCode, String rank, String redirect, String id, String url) {
        String nClicksUrl = String.format(USE_TEST_SERVER ? NCLICKS_TEST_URL : NCLICKS_URL, clickCode, nsc);
        if (rank != null) {
            nClicksUrl += "&r=" + rank;
        }
        if (id != null) {
            nClicksUrl += "&i=" + id;
        }
        if (redirect != null) {
            nClicksUrl += "&m=" + redirect;
        }
        if (url != null) {
            nClicksUrl += "&u=" + NHNService.getEncodedURL(url);
        }
        return nClicksUrl;
    }

    /**
     * Produces "id/version(os;device)" from ApplicationInfo.
     */
    final static String getAppInfo() {
        return String.format(NCLICKS_APP_FORMAT,
                ApplicationInfo.getApplicationID(),
                ApplicationInfo.getApplicationVersion(),
                ApplicationInfo.getOSInformation(),
                ApplicationInfo.getDeviceInformation());
    }

    final static String getReferer() {
        return NCLICKS_CLIENT;
    }
}
