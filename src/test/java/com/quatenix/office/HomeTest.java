/*
 * Runs the StartRecentActivity home screen through to MainActivity: its texts, opening picked, new
 * and NDrive documents, the recent list, deleting rows, the form choice and the double-back exit.
 * AsyncTasks wait on a paused executor, so after each start or resume the test finishes the list
 * load itself with runTasks. Steps that depend on time move the main looper's clock with
 * ShadowLooper.idleMainLooper. To come back to home, a test replays pause, stop, restart and
 * resume, then runs the queued load. The helpers read rows through the adapter and skip any row
 * whose item is null.
 */
package com.quatenix.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nhncorp.nstatlog.ace.Ace;
import com.nhncorp.nstatlog.ace.AceClient;
import com.quatenix.office.cloud.NDrive;
import com.quatenix.office.nform.NFormViewerActivity;
import com.quatenix.office.persist.History;
import com.quatenix.office.persist.HistoryManager;
import com.quatenix.office.speedlog.SpeedLogManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The app's own classes are instrumented so that the time they read is Robolectric's clock,
// which the tests move on.
@Config(instrumentedPackages = "com.quatenix.office")
public class HomeTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds queued tasks until runTasks runs them.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(background);
		// the page-timing beacons would go to their outside host when the tasks run
		SpeedLogManager.getInstance().setSPLogDisabled(true);
	}

	/** Runs the queued history loads and then their results. */
	private void runTasks() {
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<StartRecentActivity> startHome() {
		// setup runs create, start and resume; runTasks then finishes the list load they queued.
		ActivityController<StartRecentActivity> home = Robolectric.buildActivity(StartRecentActivity.class).setup();
		runTasks();
		return home;
	}

	/**
	 * Checks that the intent targets the editor, then starts it with that very intent, so the test
	 * sees what the editor shows for it.
	 */
	private static MainActivity openEditor(Intent intent) {
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The file names the recent list shows, top to bottom. */
	private static List<String> listed(Activity home) {
		ListView list = (ListView) home.findViewById(R.id.recent_file_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows whose item is null have no file name to read.
			if (list.getAdapter().getItem(i) != null) {
				names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.file_name)).getText().toString());
			}
		}
		return names;
	}

	private static void clickRow(Activity home, int position) {
		ListView list = (ListView) home.findViewById(R.id.recent_file_list);
		// The row view is built fresh and passed with its position, as a tap would do.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * A full press, down then up, through dispatchKeyEvent, so the activity's own key handling
	 * runs.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void homeScreenShowsItsTexts() {
		StartRecentActivity home = startHome().get();

		TextView title = (TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
		// Texts as resolved in the test's locale.
		assertEquals("Recent Documents", title.getText().toString());
		assertEquals("Open from NDrive", text(home, R.id.select_file_from_ndrive));
		assertEquals("Open from this device", text(home, R.id.select_file_from_filemanager));
		assertEquals("New document", text(home, R.id.new_file_button));
		// with no recent documents the empty view shows instead of the list
		assertTrue(home.findViewById(R.id.recent_file_empty).isShown());
		// With an empty list the header separator is gone, not just hidden.
		assertEquals(View.GONE, home.findViewById(R.id.header_seperator).getVisibility());
	}

	@Test
	public void pickedAndNewDocumentsOpenInEditorAndAreListed() throws Exception {
		ActivityController<StartRecentActivity> controller = startHome();
		StartRecentActivity home = controller.get();
		ShadowActivity shadow = shadowOf(home);
		File picked = new File(context.getFilesDir(), "report 1.docx");
		picked.createNewFile();

		home.findViewById(R.id.select_file_from_filemanager).performClick();
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		// Picking from the device uses ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		MainActivity editor = openEditor(shadow.getNextStartedActivity());
		assertEquals("report 1.docx", text(editor, R.id.document_name));

		// a second later, a new cell document from the action bar's menu
		ShadowLooper.idleMainLooper(1000);
		// The one-second move gives the new document a later time than the picked one, so it is
		// listed first.
		home.getSupportActionBar().getCustomView().findViewById(R.id.new_file_menu_button).performClick();
		// The dialog's cell choice opens an editor on "New Document.xlsx".
		ShadowDialog.getLatestDialog().findViewById(R.id.start_new_document_cell).performClick();
		editor = openEditor(shadow.getNextStartedActivity());
		assertEquals("New Document.xlsx", text(editor, R.id.document_name));
		// The newest event recorded is of kind "site" on screen "cell".
		List<AceClient.Event> events = Ace.client().getEvents();
		assertEquals("site", events.get(events.size() - 1).kind);
		assertEquals("cell", events.get(events.size() - 1).screen);

		// back on the home screen both are listed, newest first
		controller.pause().stop().restart().resume();
		// Resume queues a new list load, which runTasks finishes.
		runTasks();
		assertEquals(Arrays.asList("New Document.xlsx", "report 1.docx"), listed(home));
		// With rows in the list the separator is shown again.
		assertEquals(View.VISIBLE, home.findViewById(R.id.header_seperator).getVisibility());
	}

	@Test
	public void deletingARowRemovesIt() throws Exception {
		File file = new File(context.getFilesDir(), "notes.docx");
		file.createNewFile();
		// Opening a file in the editor is enough to record it, since home starts only afterwards
		// and lists it.
		openEditor(new Intent(context, MainActivity.class).setData(Uri.fromFile(file)));
		StartRecentActivity home = startHome().get();
		assertEquals(Arrays.asList("notes.docx"), listed(home));

		ListView list = (ListView) home.findViewById(R.id.recent_file_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
		// The delete runs as a task, so the list changes only after runTasks.
		runTasks();

		assertEquals(new ArrayList<String>(), listed(home));
		assertNull(new HistoryManager(context).getHistory("file://" + file.getAbsolutePath()));
		assertTrue(home.findViewById(R.id.recent_file_empty).isShown());
	}

	@Test
	public void ndriveDocumentsAreListedOnceAndAskNDriveForTheirFile() throws Exception {
		Bundle plan = new Bundle();
		plan.putString("href", "/docs/plan.pptx");
		History entry = new History();
		entry.setUri("ndrive:///docs/plan.pptx");
		entry.setAdditionalinfo(plan);
		entry.setDateTime(20000);
		new HistoryManager(context).updateHistory(entry);
		// A wall-clock time far past 20000, so any time written later is larger than the seeded
		// one.
		SystemClock.setCurrentTimeMillis(1500000000000L);
		ActivityController<StartRecentActivity> controller = startHome();
		StartRecentActivity home = controller.get();
		ShadowActivity shadow = shadowOf(home);

		// without the NDrive app the entry leads to the app's install page
		clickRow(home, 0);
		Intent market = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.nhn.android.ndrive", market.getDataString());

		ComponentName ndrive = new ComponentName(NDrive.PACKAGE_NAME, NDrive.PACKAGE_NAME + ".FileActivity");
		// An ACTION_VIEW filter for the ndrive scheme lets the package manager resolve the next
		// tap to this activity, so the file request is started for a result.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("ndrive");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(ndrive);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(ndrive, filter);

		clickRow(home, 0);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		// A listed entry asks with code 205; "Open from NDrive" further down uses 202.
		assertEquals(205, request.requestCode);
		assertEquals(NDrive.PACKAGE_NAME, request.intent.getPackage());
		assertEquals("ndrive:///docs/plan.pptx", request.intent.getDataString());

		File local = new File(context.getCacheDir(), "plan.pptx");
		local.createNewFile();
		// The result gives the local file and the same bundle; the editor then opens the local
		// copy.
		shadow.receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("filepath", local.getAbsolutePath()).putExtra("additionalinfo", plan));
		MainActivity editor = openEditor(shadow.getNextStartedActivity());
		assertEquals("plan.pptx", text(editor, R.id.document_name));

		// a second later, a document picked with "Open from NDrive" is listed under its ndrive:// uri too
		ShadowLooper.idleMainLooper(1000);
		// The button starts NDrive for a result.
		home.findViewById(R.id.select_file_from_ndrive).performClick();
		request = shadow.getNextStartedActivityForResult();
		assertEquals(202, request.requestCode);
		Bundle report = new Bundle();
		report.putString("href", "/team/report.docx");
		File reportCopy = new File(context.getCacheDir(), "report.docx");
		reportCopy.createNewFile();
		shadow.receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("filepath", reportCopy.getAbsolutePath()).putExtra("additionalinfo", report));
		openEditor(shadow.getNextStartedActivity());

		controller.pause().stop().restart().resume();
		runTasks();
		// The report was opened last, so it comes first, and plan.pptx is still listed once after
		// being opened.
		assertEquals(Arrays.asList("report.docx", "plan.pptx"), listed(home));
		History opened = new HistoryManager(context).getHistory("ndrive:///docs/plan.pptx");
		// Opening the entry updated its time and stored the local path from the result.
		assertTrue(opened.getDateTime() > 20000);
		assertEquals(local.getAbsolutePath(), opened.getLocalFilePath());

		clickRow(home, 0);
		request = shadow.getNextStartedActivityForResult();
		assertEquals(205, request.requestCode);
		assertEquals("ndrive:///team/report.docx", request.intent.getDataString());
		assertEquals("/team/report.docx", request.intent.getBundleExtra("additionalinfo").getString("href"));
	}

	@Test
	public void formChoiceOpensFormViewer() {
		StartRecentActivity home = startHome().get();

		home.findViewById(R.id.new_file_button).performClick();
		// The form choice starts NFormViewerActivity with no data and closes the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.start_new_document_form).performClick();

		Intent form = shadowOf(home).getNextStartedActivity();
		assertEquals(NFormViewerActivity.class.getName(), form.getComponent().getClassName());
		assertNull(form.getData());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backTwiceWithinIntervalClosesHome() {
		StartRecentActivity home = startHome().get();
		// a device's wall clock reads far past 2.5 s
		SystemClock.setCurrentTimeMillis(1500000000000L);

		// The first press only shows the toast.
		pressBack(home);
		assertFalse(home.isFinishing());
		assertEquals("Press BACK again to exit.", ShadowToast.getTextOfLatestToast());

		// a second press 2.5 s later counts as a first one again
		ShadowLooper.idleMainLooper(2500);
		// A gap of exactly 2500 ms still counts as a first press, while the 2400 ms gap below
		// closes the screen.
		pressBack(home);
		assertFalse(home.isFinishing());

		// 2400 ms after the last press, the second press finishes the activity.
		ShadowLooper.idleMainLooper(2400);
		pressBack(home);
		assertTrue(home.isFinishing());
	}
}
