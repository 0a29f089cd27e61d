/*
 * Stand-in for the notice library's manager (com.nhn.android.navernotice), whose notice server
 * can't be had. Its notices are those saved on the device, in the app's SharedPreferences file
 * "navernotice":
 *   "update_version_name" (String)     the latest update's version name; absent: no update
 *   "notices"             (String set) the notices' texts
 *   "seen_notices"        (String set) the notices the archive screen has shown; the others are new
 * requestNaverNotice reads them and then, on the main thread, calls the completion handler.
 * Nothing is canned: with nothing saved there is no update and no new notice.
 */
package com.nhn.android.navernotice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quatenix.office.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NaverNoticeManager {

	private static final String TAG = "NaverNoticeManager";

	static final String PREFS_NAME = "navernotice";
	static final String KEY_UPDATE_VERSION_NAME = "update_version_name";
	static final String KEY_NOTICES = "notices";
	static final String KEY_SEEN_NOTICES = "seen_notices";

	private static NaverNoticeManager instance = null;

	private int noticeType = 0;
	private String serviceId = null;
	private String userAgent = null;
	private String referer = null;
	private String language = null;
	private CompletedNaverNotice completedHandler = null;
	private NaverNoticeData savedUpdateInfo = null;
	private int newNoticeCount = 0;

	public interface CompletedNaverNotice {
		void onCompletedNaverNotice();
	}

	public interface NewNoticeCountRequestHandler {
		void onNewNoticeCount(int count);
	}

	public static synchronized NaverNoticeManager getInstance() {
		if (instance == null) {
			instance = new NaverNoticeManager();
		}
		return instance;
	}

	public void init(int noticeType, String serviceId, String userAgent, String referer) {
		this.noticeType = noticeType;
		this.serviceId = serviceId;
		this.userAgent = userAgent;
		this.referer = referer;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setCompletedNaverNoticeHandler(CompletedNaverNotice handler) {
		completedHandler = handler;
	}

	public void requestNaverNotice(Activity activity) {
		Log.d(TAG, "notices of service " + serviceId + " (type " + noticeType + ", language " + language + ", user agent ["
				+ userAgent + "], referer [" + referer + "]) are read from the device");
		SharedPreferences pref = getPreferences(activity);
		final String updateVersionName = pref.getString(KEY_UPDATE_VERSION_NAME, null);
		savedUpdateInfo = updateVersionName == null ? null : new NaverNoticeData(updateVersionName);
		Set<String> newNotices = new HashSet<String>(pref.getStringSet(KEY_NOTICES, Collections.<String>emptySet()));
		newNotices.removeAll(pref.getStringSet(KEY_SEEN_NOTICES, Collections.<String>emptySet()));
		newNoticeCount = newNotices.size();
		Log.d(TAG, "saved update " + updateVersionName + ", new notices " + newNoticeCount);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (completedHandler != null) {
					completedHandler.onCompletedNaverNotice();
				}
			}
		});
	}

	/**
	 * Shows a dialog only when the saved update's version name is greater than the running
	 * package's versionName, compared number by number ("1.1.10" is greater than "1.1.8").
	 */
	public void showUpdateNoticePopup(final Activity activity) {
		if (savedUpdateInfo == null) {
			return;
		}
		final String version = savedUpdateInfo.getUpdateVersionName();
		try {
			String current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			if (compareVersions(version, current) <= 0) {
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "no running version : " + e);
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.notice_update_title)
				.setMessage(activity.getString(R.string.notice_update_message, version))
				.setPositiveButton(R.string.notice_update_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
					}
				})
				.setNegativeButton(R.string.notice_later_button, null)
				.show();
	}

	/**
	 * Answers the number of new notices found by the last requestNaverNotice.
	 */
	public void checkNewNoticeCount(Activity activity, NewNoticeCountRequestHandler handler) {
		handler.onNewNoticeCount(newNoticeCount);
	}

	public void finish() {
		completedHandler = null;
	}

	/**
	 * The update info read by the last requestNaverNotice; null when none is saved.
	 */
	public NaverNoticeData getSavedUpdateInfo() {
		return savedUpdateInfo;
	}

	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Compares dot-separated numbers; a missing or non-numeric part counts as 0.
	 */
	private static int compareVersions(String a, String b) {
		String[] partsA = a.split("\\.");
		String[] partsB = b.split("\\.");
		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
			int diff = versionPart(partsA, i) - versionPart(partsB, i);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
