/*
 * Sets up and drives the shared notice-manager singleton for one activity. onCreate gives it a
 * notice type taken from build flags and a language tag taken from the device language. onResume
 * then requests notices and, once the request completes, shows the update popup and asks for the
 * new-notice count, which goes to an optional listener. onDestroy finishes the singleton. The
 * remaining helpers open the notice archive when the count is positive, read the saved update
 * version name, and open two fixed pages in the in-app mini browser.
 */
package com.quatenix.office.notice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.nhn.android.minibrowser.MiniWebBrowser;
import com.nhn.android.navernotice.NaverNoticeArchiveActivity;
import com.nhn.android.navernotice.NaverNoticeData;
import com.nhn.android.navernotice.NaverNoticeManager;
import com.quatenix.office.nhn.NHNService;
import com.quatenix.office.utils.ConfigUtil;
import com.quatenix.office.utils.Language;
import com.quatenix.office.utils.Util;

/**
 * Static entry points that drive the shared NaverNoticeManager singleton. The activity lifecycle
 * calls onCreate, onResume and onDestroy.
 */
public class NoticeManager {

    public static void onCreate(Activity activity) {
        // "en-US" is kept when the language is UNKNOWN or de_DE; otherwise the value's toString
        // has its underscore turned into a hyphen, so a value printing as ja_JP gives "ja-JP".
        String lang = "en-US";
        Language curLang = Util.getLanguage(activity);
        if ((!curLang.equals(Language.UNKNOWN)) && (!curLang.equals(Language.de_DE))) {
            lang = curLang.toString().replace('_', '-');
        }

        // 0: service, 1: debug, 2: preview
        int noticeType = 0;
        // Debug is tested first, so a build that is both debug and preview gets type 1.
        if (ConfigUtil.isDebug()) noticeType = 1;
        else if (ConfigUtil.isPreview()) noticeType = 2;


        Log.i("com.naver.android.works.office", String.format("Notice Type : (%d)  lang : (%s)", noticeType, lang));

        final String userAgent = NHNService.getNClicksUserAgent();
        final String referer = NHNService.getNClicksReferer();

        NaverNoticeManager notiManager = NaverNoticeManager.getInstance();
        notiManager.init(noticeType, "works_office", userAgent, referer);
        notiManager.setLanguage(lang);
    }

    public static void onResume(final Activity activity, final NewNoticeListener newNoticeListener) {
        final NaverNoticeManager mgr = NaverNoticeManager.getInstance();

        // This callback is only triggered from the completion callback below, so the count is
        // requested only after the notice request has completed.
        NaverNoticeManager.NewNoticeCountRequestHandler newNoticeCallback = new NaverNoticeManager.NewNoticeCountRequestHandler() {
            @Override
            public void onNewNoticeCount(int i) {
                // With a null listener the count is still requested, but its result is dropped.
                if (newNoticeListener != null)
                    newNoticeListener.newNoticeCountReceived(activity, i);
            }
        };

        NaverNoticeManager.CompletedNaverNotice callback = new NaverNoticeManager.CompletedNaverNotice() {
            @Override
            public void onCompletedNaverNotice() {
                // The popup is shown before the count request starts, in that order, on every
                // completion.
                mgr.showUpdateNoticePopup(activity); // 업데이트 공지 팝업 노출
                mgr.checkNewNoticeCount(activity, newNoticeCallback);
            }
        };

        // The completion handler is registered before the request is issued, so this request's
        // completion runs the popup-then-count chain built above.
        mgr.setCompletedNaverNoticeHandler(callback);
        mgr.requestNaverNotice(activity); // 매니저에 공지화면 요청
    }

    public static void onDestroy(Activity activity) {
        NaverNoticeManager mgr = NaverNoticeManager.getInstance();
        mgr.finish();
    }

    /**
     * The returned listener ignores the activity passed here and starts the archive from the
     * activity it receives with each callback; a count of zero or less opens nothing.
     */
    public static NewNoticeListener createNewNoticeViewerStarter(final Activity activity) {
        return new NewNoticeListener() {
            @Override
            public void newNoticeCountReceived(final Activity context, int newNoticeCount) {
                if (newNoticeCount > 0) {
                    Intent intent = new Intent(context, NaverNoticeArchiveActivity.class);
                    context.startActivity(intent);
                }
            }
        };
    }

    /**
     * Returns null when no update info is saved; the activity argument is unused.
     */
    public static String getLatestVersionName(Activity activity) {
        NaverNoticeData noticeData = NaverNoticeManager.getInstance().getSavedUpdateInfo();
        String updateBuildNumber = null;

        if (noticeData != null) {
            updateBuildNumber = noticeData.getUpdateVersionName();
        }

        return updateBuildNumber;
    }

    /**
     * An explicit class plus ACTION_VIEW and a data URI opens the fixed page inside MiniWebBrowser
     * rather than in an external app.
     */
    public static void startShowAllAppsActivity(Activity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(activity, MiniWebBrowser.class);
        i.setData(Uri.parse("http://m.naver.com/services.html?t=app"));
        activity.startActivity(i);
    }

    public static void startCustomerCenterActivity(Activity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(activity, MiniWebBrowser.class);
        i.setData(Uri.parse("https://m.help.naver.com/support/service/main.nhn?serviceNo=5631"));
        activity.startActivity(i);
    }

    /**
     * Called with the activity given to onResume and the count reported by the manager.
     */
    public interface NewNoticeListener{
        void newNoticeCountReceived(Activity activity, int newNoticeCount);
    }
}
