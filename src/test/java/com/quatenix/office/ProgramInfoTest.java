/*
 * Robolectric tests that drive ProgramInfoActivity and the editor's "more" menu through real views
 * and then read the results from shadows: started intents, events recorded by the statistics
 * client, and the fragment manager. Each screen is built with setup(), which runs create, start
 * and resume, so its views exist before anything is clicked. Clicks whose effects are posted to
 * the main looper are followed by an idle of that looper. This lets popups, dialogs and fragment
 * transactions finish before the asserts read them.
 */
package com.quatenix.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nhn.android.minibrowser.MiniWebBrowser;
import com.nhncorp.nstatlog.ace.Ace;
import com.nhncorp.nstatlog.ace.AceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The app's own classes are instrumented so that the time they read is Robolectric's clock,
// which the tests move on.
@Config(instrumentedPackages = "com.quatenix.office")
public class ProgramInfoTest {

	/**
	 * Builds the screen with no intent extras and runs it up to the resumed state.
	 */
	private static ProgramInfoActivity start() {
		return Robolectric.buildActivity(ProgramInfoActivity.class).setup().get();
	}

	/**
	 * Clicks the view the given number of times back to back, with no clock advance between
	 * clicks. It then idles the main looper once so that work posted by the clicks has run when
	 * the caller checks.
	 */
	private static void tap(View view, int times) {
		for (int i = 0; i < times; i++) {
			view.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null when no fragment with this tag is in the manager, which is how the tests show
	 * the details dialog is absent.
	 */
	private static DialogFragment details(ProgramInfoActivity activity) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ProgramInfoDetails");
	}

	/**
	 * Finds the row view first and then the text view inside it, because every detail row uses the
	 * same child ids (title and text1).
	 */
	private static String row(Dialog dialog, int rowId, int textId) {
		return ((TextView) dialog.findViewById(rowId).findViewById(textId)).getText().toString();
	}

	@Test
	public void showsVersion() {
		ProgramInfoActivity activity = start();

		assertEquals("Version 1.1.8", ((TextView) activity.findViewById(R.id.program_info_current_version)).getText().toString());
		// The title sits in the action bar's custom view, not in the activity layout.
		TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_popup_title);
		assertEquals("Program Info", title.getText().toString());
	}

	/** Opens the editor's "more" menu and taps its item at position. */
	private static Intent tapMoreItem(MainActivity editor, int position) {
		editor.findViewById(R.id.action_show_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The popup is read from the application shadow because the menu is not part of the
		// activity's view tree.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.popup_menu_list);
		// There must be exactly two items: index 0 leads to program info and index 1 to the help
		// page.
		assertEquals(2, list.getAdapter().getCount());
		// A fresh row is built from the adapter so that the item click is given a real view.
		View row = list.getAdapter().getView(position, null, list);
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		// Returns null if the click started no activity.
		return shadowOf(editor).getNextStartedActivity();
	}

	@Test
	public void editorMoreMenuOpensProgramInfoAndCustomerCenter() throws Exception {
		// An empty file with a .pptx name is enough to open the editor on a presentation.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "deck.pptx");
		file.createNewFile();
		MainActivity editor = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();

		Intent info = tapMoreItem(editor, 0);
		assertEquals(ProgramInfoActivity.class.getName(), info.getComponent().getClassName());
		// The program-info intent carries docType 2 for the presentation opened above.
		assertEquals(2, info.getIntExtra("docType", 0));
		List<AceClient.Event> events = Ace.client().getEvents();
		// The menu click is taken to be the newest recorded event.
		AceClient.Event click = events.get(events.size() - 1);
		// The three event fields are joined with slashes so that one assert compares them all.
		assertEquals("slide/smore/selappinfo", click.screen + "/" + click.category + "/" + click.action);

		Intent help = tapMoreItem(editor, 1);
		assertEquals(MiniWebBrowser.class.getName(), help.getComponent().getClassName());
		assertEquals("https://m.help.naver.com/support/service/main.nhn?serviceNo=5631", help.getDataString());
	}

	@Test
	public void licenseButtonOpensLicenceScreen() {
		ProgramInfoActivity activity = start();

		// The click only records the start. The licence screen is then built from the captured
		// intent so its text can be checked.
		activity.findViewById(R.id.program_info_button_license).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());

		LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
		String text = ((TextView) license.findViewById(R.id.license_text)).getText().toString();
		assertTrue(text.contains("Android Support Library"));
		assertTrue(text.contains("Apache HttpClient"));
		assertTrue(text.contains("Apache License"));
	}

	@Test
	public void sevenQuickTapsOnVersionShowBuildDetails() {
		ProgramInfoActivity activity = start();
		View version = activity.findViewById(R.id.program_info_current_version);

		// a pause of more than 500 ms starts the count again
		tap(version, 6);
		// 501 ms is one more than the 500 ms limit. The seventh tap therefore starts a new count
		// of one instead of completing seven taps.
		ShadowLooper.idleMainLooper(501);
		tap(version, 1);
		// Six taps and then one tap after the pause open nothing.
		assertNull(details(activity));

		// The count now stands at one, so six more quick taps bring it to seven, which opens the
		// dialog.
		tap(version, 6);
		Dialog dialog = details(activity).getDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Version Name", row(dialog, R.id.program_info_details_versionname, android.R.id.title));
		assertEquals("1.1.8", row(dialog, R.id.program_info_details_versionname, android.R.id.text1));
		// The build-type row joins two values with " , ".
		assertEquals("works , release", row(dialog, R.id.program_info_details_buildtype, android.R.id.text1));
		// the engine's versions are listed in debug builds only
		assertEquals(View.GONE, dialog.findViewById(R.id.program_info_details_renderversion).getVisibility());

		// The close button dismisses the fragment. The idle lets the removal run so that the tag
		// lookup returns null.
		dialog.findViewById(R.id.btn_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(details(activity));
	}
}
