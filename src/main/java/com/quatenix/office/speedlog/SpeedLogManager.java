/*
 * Measures how long a screen takes to finish loading and reports each measurement as an HTTP GET
 * beacon. setCurPage records a start time for a screen, identified by its class's simple name.
 * Outstanding loads are counted per key in mPageData. When the map empties, the end time is stored
 * and addBeacon is posted after a short delay; it turns the duration and the current and previous
 * page names into a query string, queues it in mSPLogs and clears the page state. Queued beacons
 * go out one at a time: logBeacon starts a task only when none is running, and the task's
 * onPostExecute drops the head and schedules the next send. A startup timer discards a page if no
 * load call arrives in time. Runnables run on the Handler created by the first getInstance caller,
 * and requests run on a single-thread executor.
 */
package com.quatenix.office.speedlog;

import android.os.Handler;
import android.util.Log;

import com.quatenix.office.nhn.NHNService;
import com.quatenix.office.osutils.AsyncTask2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SpeedLogManager
{
    private static final String LOG_TAG = "SpeedLog";
    private static final boolean DEBUG = false;

    /**
     * The test host is used whenever NHNService.USE_TEST_SERVER is set.
     */
    private static final String SP_LOG_HOST = NHNService.USE_TEST_SERVER ? "test-sp.naver.com" : "sp.naver.com";
    private static final String SP_LOG_PAGE_URL = "client://works_office.android";
    private static final String SP_LOG_VERSION = "t1";
    /**
     * Milliseconds after setCurPage within which some load-tracking call must arrive; otherwise
     * startTimeoutHandler clears the page and no beacon is produced.
     */
    private static final int START_PAGE_TIMEOUT = 2000; // 2.0 sec
    /**
     * Delay in milliseconds between the last load finishing and the beacon being queued; another
     * completion inside this window restarts it.
     */
    private static final int LOADED_PAGE_TIMEOUT = 500; // 0.5 sec
    /**
     * When an add finds more than 50 keys, at 51, all counts are discarded before the new key is
     * added.
     */
    private static final int PAGE_DATA_MAX_COUNT = 50;

    private static volatile SpeedLogManager sInstance = null;

    private final ArrayList<String> mSPLogs = new ArrayList<String>();
    private final HashMap<Integer, Integer> mPageData = new HashMap<Integer, Integer>();
    private boolean mStartTimer;
    private final Runnable addBeacon = new Runnable()
    {
        @Override
        public void run()
        {
            if (mTimeStampStart <= 0 || mTimeStampEnd <= 0 || mCurPage == null)
                return;

            final int t = (int) (mTimeStampEnd - mTimeStampStart);
            String curPage = getURLStringForPage(mCurPage);
            curPage = getEncodedUrl(curPage);
            String prevPage;
            if (mPrevPage != null)
                prevPage = getURLStringForPage(mPrevPage);
            else
                prevPage = "";
            prevPage = getEncodedUrl(prevPage);
            String strParams = getStringForParams(t, curPage, prevPage);
            mSPLogs.add(strParams);
            // Sends the queue head only if no request is already in flight; otherwise this entry
            // waits its turn.
            logBeacon();
            // data가 모두 load된 경우에는 초기화 한다.(현재 page, timestamp)
            clearPageData();
        }
    };
    /**
     * Posted by onPostExecute to send the next queued beacon once the previous request has
     * finished.
     */
    private final Runnable sendBeacon = new Runnable()
    {
        @Override
        public void run()
        {
            logBeacon();
        }
    };
    private Handler mHandler = null;
    /**
     * Fires START_PAGE_TIMEOUT after setCurPage unless a load call stopped the timer first through
     * checkPageStarted.
     */
    private final Runnable startTimeoutHandler = new Runnable()
    {
        @Override
        public void run()
        {
            if (mStartTimer)
            {
                mStartTimer = false;
                clearPageData();
            }
        }
    };
    private String mUserAgent = null;
    private String mCookie = null;
    private long mTimeStampStart = 0;
    private long mTimeStampEnd = 0;
    private String mPrevPage = null;
    private String mCurPage = null;
    private SPLogTask mLogTask = null;
    private boolean mSPLogDisabled = false;
    /**
     * A single worker thread means at most one beacon request runs at a time in this order.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    private SpeedLogManager()
    {
    }

    public static synchronized SpeedLogManager getInstance()
    {

        if (sInstance == null)
        {
            sInstance = new SpeedLogManager();
            // Creating the Handler here binds it to the looper of the first thread that calls
            // getInstance, and all posted runnables run there.
            sInstance.getHandler();
        }

        return sInstance;
    }

    public void setSPLogDisabled(boolean logDisabled)
    {
        mSPLogDisabled = logDisabled;
    }

    public void setUserAgent(String strUserAgent)
    {
        mUserAgent = strUserAgent;
    }

    /**
     * Null throws NullPointerException. A value already containing "NNB=" is stored unchanged;
     * otherwise "abc" becomes "NNB=abc;".
     */
    public void setBCookie(String strCookie)
    {
        checkNotNull(strCookie);

        if (strCookie.contains("NNB="))
            mCookie = strCookie;
        else
            mCookie = "NNB=" + strCookie + ";";
    }

    public void setPrevPage(Class<?> cls)
    {
        if (mSPLogDisabled)
            return;
        checkNotNull(cls);
        // mPrevPage is never reset by clearPageData, so it stays in effect for every later beacon
        // until replaced.
        mPrevPage = cls.getSimpleName();
    }

    public void setCurPage(Class<?> cls)
    {
        if (mSPLogDisabled)
            return;
        checkNotNull(cls);

        // clear data if needs
        if (isPageStarted() && mStartTimer == false && mCurPage.equals(cls.getSimpleName()))
            return;

        clearPageData();

        // start timestamp
        mTimeStampStart = Calendar.getInstance().getTime().getTime();
        mCurPage = cls.getSimpleName();
        startStartupTimer();
    }

    /**
     * Drops all outstanding counts; like every tracked call it also stops the startup timer.
     */
    public void willLoadData()
    {
        if (!checkPageStarted())
            return;
        mPageData.clear();
    }

    public void didLoadData()
    {
        if (!checkPageStarted())
            return;
        // Schedules the beacon only if no keyed loads are outstanding at this moment.
        didLoadPageData();
    }

    public void willLoadDataWith(int key)
    {
        // Key 0 is ignored by all three int overloads.
        if (key == 0) return;
        if (!checkPageStarted())
            return;
        addLoadingDataWithKey(key);
    }

    public void willLoadDataWith(String url)
    {
        checkNotNull(url);
        if (!checkPageStarted())
            return;
        // The URL's hashCode is used as the key, so URLs with equal hashes share one count.
        int key = url.hashCode();
        addLoadingDataWithKey(key);
    }

    public void didLoadDataWith(int key)
    {
        if (key == 0) return;
        if (!checkPageStarted())
            return;
        removeLoadingDataWithKey(key);
    }

    public void didLoadDataWith(String url)
    {
        checkNotNull(url);
        if (!checkPageStarted())
            return;
        int key = url.hashCode();
        removeLoadingDataWithKey(key);
    }

    public void willCancelDataWith(int key)
    {
        if (key == 0) return;
        if (!checkPageStarted())
            return;
        cancelLoadingDataWithKey(key);
    }

    public void willCancelDataWith(String url)
    {
        checkNotNull(url);
        if (!checkPageStarted())
            return;
        int key = url.hashCode();
        cancelLoadingDataWithKey(key);
    }

    public void willCancelAllData()
    {
        if (!checkPageStarted())
            return;
        mPageData.clear();
    }

    /**
     * Counts repeat loads of the same key, so two adds of key k store 2, and two removes are then
     * needed before k leaves the map.
     */
    private void addLoadingDataWithKey(int key)
    {
        if (mPageData.size() > PAGE_DATA_MAX_COUNT)
        {
            mPageData.clear();
        }
        Integer intK = new Integer(key);
        Integer intV = null;
        if (mPageData.size() > 0)
            intV = mPageData.get(intK);
        if (intV == null)
        {
            intV = new Integer(1);
            mPageData.put(intK, intV);
        } else
        {
            mPageData.put(intK, new Integer(intV.intValue() + 1));
        }
    }

    /**
     * Unknown keys are ignored. Removing the last count for a key triggers didLoadPageData, which
     * acts only if the map is now empty.
     */
    private void removeLoadingDataWithKey(int key)
    {
        Integer intK = new Integer(key);
        Integer intV = mPageData.get(intK);
        if (intV != null)
        {
            int count = intV.intValue();
            if (count > 1)
            {
                intV = new Integer(count - 1);
                mPageData.put(intK, intV);
            } else
            {
                mPageData.remove(intK);
                didLoadPageData();
            }
        }
    }

    /**
     * Removes the key whatever its count, but does not call didLoadPageData; cancelling the last
     * outstanding load schedules no beacon until another completion arrives.
     */
    private void cancelLoadingDataWithKey(int key)
    {
        Integer intK = new Integer(key);
        Integer intV = mPageData.get(intK);
        if (intV != null)
        {
            mPageData.remove(intK);
        }
    }

    public void checkNotNull(Object reference)
    {
        if (reference == null)
            throw new NullPointerException();
    }

    /**
     * Returns false when no page is being measured. On true it also stops the startup timer, so
     * any tracked call counts as activity on the page.
     */
    private boolean checkPageStarted()
    {
        if (!isPageStarted())
            return false;
        stopStartTimer();
        return true;
    }

    private String getURLStringWithParams(String strParams)
    {
        // The query starts with the version parameter, and the t, u and r parameters from
        // getStringForParams are appended after it.
        String strUrl = "http://" + SP_LOG_HOST + "/sp?v=" + SP_LOG_VERSION + "&" + strParams;
        return strUrl;
    }

    private void requestWithParams(String strParams)
    {
        String requestUrl = getURLStringWithParams(strParams);
        // Without a user agent no task starts and the beacon stays queued; mLogTask stays null, so
        // a later logBeacon tries again.
        if (mUserAgent != null)
        {
            checkNotNull(mUserAgent);
            mLogTask = new SPLogTask();
            mLogTask.executeOnExecutor(executor, requestUrl);
        }
    }

    private void logBeacon()
    {
        // Sends only the head entry; it is removed in onPostExecute, not here.
        if (mLogTask == null && mSPLogs.size() > 0)
            requestWithParams(mSPLogs.get(0));
    }

    private String getEncodedUrl(String url)
    {
        String ret = "";
        if (url == null)
            return ret;
        try
        {
            // On an encoding failure an empty string is returned, so that parameter goes out
            // empty.
            ret = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    private String getURLStringForPage(String page)
    {
        return SP_LOG_PAGE_URL + page;
    }

    private String getStringForParams(int t, String u, String r)
    {
        return "t=" + t + "&u=" + u + "&r=" + r;
    }

    // data가 모두 load된 경우에는 준비 작업을 수행한다.
    private void didLoadPageData()
    {
        // Each qualifying call overwrites the end time and reposts addBeacon, so the measured end
        // is the last completion before the delay expires.
        if (mPageData.size() == 0 && isPageStarted())
        {
            mTimeStampEnd = Calendar.getInstance().getTime().getTime();
            getHandler().removeCallbacks(addBeacon);
            getHandler().postDelayed(addBeacon, LOADED_PAGE_TIMEOUT);
        }
    }

    private boolean isPageStarted()
    {
        return mTimeStampStart > 0 && mCurPage != null;
    }

    /**
     * Leaves mPrevPage and the queued beacons in mSPLogs untouched.
     */
    private void clearPageData()
    {
        stopStartTimer();
        mCurPage = null;
        mTimeStampStart = 0;
        mTimeStampEnd = 0;
        mPageData.clear();
    }

    private synchronized Handler getHandler()
    {
        if (mHandler == null)
        {
            mHandler = new Handler();
        }

        return mHandler;
    }

    /**
     * Any pending timeout is removed first, so at most one is ever queued.
     */
    private void startStartupTimer()
    {
        stopStartTimer();

        mStartTimer = true;
        getHandler().postDelayed(startTimeoutHandler, START_PAGE_TIMEOUT);
    }

    private void stopStartTimer()
    {
        if (mStartTimer)
        {
            mStartTimer = false;
            getHandler().removeCallbacks(startTimeoutHandler);
        }
    }

    private class SPLogTask extends AsyncTask2<String, Integer, Long>
    {
        private static final int CONNECTION_TIMEOUT = 4000;
        private static final int SOCKET_TIMEOUT = 4000;

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * A new client with 4-second connect and read timeouts is built for each request. Status
         * codes 200 and 500 count as success, and any other status or an I/O exception yields -1.
         */
        protected Long doInBackground(String... urls)
        {
            long result = 1;

            try
            {

                final String requestUrl = urls[0];

                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpRequestBase method = new HttpGet(requestUrl);
                method.setHeader("User-Agent", mUserAgent);
                if (mCookie != null)
                    method.setHeader("Cookie", mCookie);

                HttpResponse response = httpClient.execute(method);
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode != 200 && responseCode != 500)
                {
                    Log.e(LOG_TAG, String.format("http error : %d", responseCode));
                    result = -1;
                }

            } catch (ClientProtocolException e)
            {
                Log.e(LOG_TAG, "ClientProtocolException: " + e.getMessage());
                result = -1;
            } catch (IOException e)
            {
                Log.e(LOG_TAG, "IOException: " + e.getMessage());
                result = -1;
            }

            return result;
        }

        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(Long result)
        {
            // Clearing mLogTask lets logBeacon start again. The head is removed whether the
            // request succeeded or failed, so a failed beacon is not retried, and the next send is
            // posted through the Handler.
            mLogTask = null;

            if (mSPLogs.size() > 0)
            {
                mSPLogs.remove(0);
                if (mSPLogs.size() > 0)
                    getHandler().postDelayed(sendBeacon, 0);
            }
        }
    }
}
