package com.quatenix.office.nhn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Sends the logging GET requests, each on a thread of its own. Failures are logged, never thrown.
 * Connections go through the JVM's default proxy selection (the http.proxyHost and http.proxyPort
 * system properties).
 */
class HttpRequestSender implements NHNConstants {

    private static final String BCOOKIE_NAME = "NNB";

    private static volatile String lcsBCookie = null;

    static void sendHTTPRequest(final String url) {
        if (!ENABLE_SEND_HTTP_REQUEST) {
            NHNService.DEBUG("HttpRequestSender.sendHTTPRequest() disabled : [" + url + "]");
            return;
        }
        send("sendHTTPRequest", url, null, false);
    }

    /**
     * The NNB value of the answer's Set-Cookie becomes the BCookie; an answer without one leaves
     * the BCookie as it was.
     */
    static void sendLCSRequest(final String url, final String userAgent) {
        send("sendLCSRequest", url, userAgent, true);
    }

    /**
     * A GET on a thread of its own, with the given User-Agent when it is not null.
     */
    private static void send(final String name, final String url, final String userAgent, final boolean keepBCookie) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = open(url, userAgent);
                    final int responseCode = connection.getResponseCode();
                    String result = "response " + responseCode + " : [" + url + "]";
                    if (keepBCookie) {
                        final String bCookie = findBCookie(connection.getHeaderFields());
                        if (bCookie != null) {
                            lcsBCookie = bCookie;
                        }
                        result += ", BCookie : [" + bCookie + "]";
                    }
                    NHNService.DEBUG("HttpRequestSender." + name + "() " + result);
                } catch (IOException e) {
                    NHNService.DEBUG("HttpRequestSender." + name + "() failed : [" + url + "] " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Null until an LCS answer carried one.
     */
    static String getLCSBCookie() {
        return lcsBCookie;
    }

    private static HttpURLConnection open(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Header names are matched ignoring case. Example: "NNB=ABC123; Path=/" gives "ABC123".
     */
    private static String findBCookie(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String cookie : header.getValue()) {
                for (String part : cookie.split(";")) {
                    part = part.trim();
                    if (part.startsWith(BCOOKIE_NAME + "=")) {
                        return part.substring(BCOOKIE_NAME.length() + 1);
                    }
                }
            }
        }
        return null;
    }
}
