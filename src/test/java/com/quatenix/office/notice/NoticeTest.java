/*
 * Robolectric tests of how saved notice data changes the program-info screen and the home screen,
 * and of the notice helper's links. Each test seeds the notice preferences through notices() and
 * builds a screen. It then idles the main looper so work posted at startup runs, and checks views
 * or the next started activity. An AsyncTask executor that drops every task is installed before
 * each test and removed after it. Links are followed by building MiniWebBrowser from the captured
 * intent and reading the last URL its WebView loaded.
 */
package com.quatenix.office.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nhn.android.minibrowser.MiniWebBrowser;
import com.nhn.android.navernotice.NaverNoticeArchiveActivity;
import com.quatenix.office.ProgramInfoActivity;
import com.quatenix.office.R;
import com.quatenix.office.StartRecentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executor;

/**
 * The notices are saved as the stand-in NaverNoticeManager reads them: SharedPreferences file
 * "navernotice", keys "update_version_name", "notices" and "seen_notices".
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	/**
	 * The home screen's page-timing beacon (an AsyncTask) is held back, so it never reaches the
	 * network; its visit log goes to this machine (the test run's HTTP proxy setting).
	 */
	@Before
	public void holdBackBeacons() {
		// This executor ignores every task it is given, so no AsyncTask ever runs.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
			}
		});
	}

	@After
	public void restore() {
		// Passing null returns AsyncTask execution to Robolectric's default executor.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/**
	 * Each call opens a fresh editor. Callers use commit, so the values are written synchronously
	 * before the screen is built.
	 */
	private static SharedPreferences.Editor notices() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("navernotice", Context.MODE_PRIVATE).edit();
	}

	private static ProgramInfoActivity startProgramInfo() {
		ProgramInfoActivity activity = Robolectric.buildActivity(ProgramInfoActivity.class).setup().get();
		// The idle lets work posted during startup update the version button.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void programInfoShowsNoUpdateOrTheSavedUpdate() {
		ProgramInfoActivity activity = startProgramInfo();
		TextView button = (TextView) activity.findViewById(R.id.program_info_button_check_version);
		// With no saved update version, the button shows the no-update text and is disabled.
		assertEquals(activity.getString(R.string.program_info_no_update), button.getText().toString());
		assertFalse(button.isEnabled());

		// Once an update version name is saved, a newly built screen puts that name into the
		// update-now text and enables the button.
		notices().putString("update_version_name", "1.2.0").commit();
		activity = startProgramInfo();
		button = (TextView) activity.findViewById(R.id.program_info_button_check_version);
		assertEquals(String.format(activity.getString(R.string.program_info_update_now), "1.2.0"), button.getText().toString());
		assertTrue(button.isEnabled());
	}

	@Test
	public void homeScreenOpensArchiveOnlyForUnseenNotices() {
		notices().putStringSet("notices", new HashSet<String>(Arrays.asList("Maintenance"))).commit();
		// Every notice is already in the seen set, so the home screen starts nothing.
		notices().putStringSet("seen_notices", new HashSet<String>(Arrays.asList("Maintenance"))).commit();
		ActivityController<StartRecentActivity> home = Robolectric.buildActivity(StartRecentActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(home.get()).getNextStartedActivity());

		notices().putStringSet("notices", new HashSet<String>(Arrays.asList("Maintenance", "New templates"))).commit();
		// Pausing and resuming reruns the check without rebuilding the screen; with one unseen
		// notice it now starts the archive.
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(NaverNoticeArchiveActivity.class.getName(), started.getComponent().getClassName());

		// Once the archive has shown them, they are no longer new.
		Robolectric.buildActivity(NaverNoticeArchiveActivity.class, started).setup();
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void noticeLinksOpenMiniBrowserOnTheirUrls() {
		ProgramInfoActivity activity = startProgramInfo();

		NoticeManager.startShowAllAppsActivity(activity);
		assertEquals("http://m.naver.com/services.html?t=app", loadedUrl(activity));

		NoticeManager.startCustomerCenterActivity(activity);
		assertEquals("https://m.help.naver.com/support/service/main.nhn?serviceNo=5631", loadedUrl(activity));
	}

	/**
	 * Fails unless the next started activity is MiniWebBrowser. It then builds that browser and
	 * takes the first child of its content view as the WebView.
	 */
	private static String loadedUrl(Activity from) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(MiniWebBrowser.class.getName(), started.getComponent().getClassName());
		MiniWebBrowser browser = Robolectric.buildActivity(MiniWebBrowser.class, started).setup().get();
		WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(webView).getLastLoadedUrl();
	}
}
