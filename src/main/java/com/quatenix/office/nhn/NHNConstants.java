package com.quatenix.office.nhn;

import com.quatenix.office.utils.ConfigUtil;

/**
 * Holds shared settings for the nhn logging classes, which implement this interface so they can
 * use the fields unqualified. The fields cover NELO error logging, nClicks, LCS visits, the
 * conversion log, HTTP sending and page-log hosts. URL templates are filled with String.format,
 * and USE_TEST_SERVER picks between the test and production variant of each.
 */
interface NHNConstants {
    /**
     * False in release builds, so every sender there uses the production URL.
     */
    boolean USE_TEST_SERVER = !ConfigUtil.isRelease();

    // NELO
    boolean IS_DEBUG = true;
    String NELO_SERVER_ADDRESS = "log-collector.example";
    int NELO_SERVER_PORT = 10006;
    String NELO_PRJ_ID = "YOUR_NELO_PROJECT_ID";
    String NELO_TEST_PRJ_ID = "YOUR_NELO_TEST_PROJECT_ID";
    boolean ENABLE_NELO = true;
    String OS_VERSION_PREFIX = "Android";
    String NELO_CUSTOM_KEY = "SN_Document";

    String APPLICATION_ID = "YOUR_APPLICATION_ID";

    String URL_ENCODING = "UTF-8";

    String NCLICKS_NCS_FOR_NAVER = "YOUR_NSC_ID_1";
    String NCLICKS_NCS_FOR_WORKS = "YOUR_NSC_ID_2";
    /**
     * NHNnClicks.getNSC returns this null for builds that are neither naver nor works.
     */
    String NCLICKS_NCS_FOR_NCS = null;

    // nClicks
    boolean ENABLE_NCLICKS_LOGGING = true;
    /**
     * The first %s takes the click code and the second takes the nsc, in the order
     * NHNnClicks.getNClicksURL passes them.
     */
    String NCLICKS_TEST_URL = "http://test-clicks.example/cc?a=%s&nsc=%s";
    String NCLICKS_URL = "http://clicks.example/cc?a=%s&nsc=%s";
    String NCLICKS_APP_FORMAT = "%s/%s(%s;%s)";
    String NCLICKS_CLIENT = "client://example_app.android";

    // LCS
    boolean ENABLE_LCS_LOGGING = true;
    String LCS_HOST = "visits.example";
    /**
     * The %s receives the URL-encoded client string followed by any raw du and ni parameters.
     */
    String LCS_TEST_URL = "http://test-visits.example/m?u=%s&EOU";
    String LCS_URL = "http://visits.example/m?u=%s&EOU";
    String LCS_CLIENT = "client://example_app.android";
    String LCS_NAPPS_FORMAT = "nApps (%s; %s; %s; %s)";

    // CONV_LOG
    String CONV_LOG_TEST_SERVER = "alpha.convlog.example";
    String CONV_LOG_SERVER = "convlog.example";
    /**
     * The %s takes the host. NHNConvLog appends the query parameters directly after "?".
     */
    String CONV_LOG_URL = "http://%s/mobileLog/addConvLog.cmd?";

    // BCookie
    boolean ENABLE_SEND_HTTP_REQUEST = true;

    // sp
    String SPLOG_HOST = "pagelog.example";
    String SPLOG_TEST_HOST = "test-pagelog.example";

}
