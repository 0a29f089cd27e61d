package com.quatenix.office.nform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatenix.office.R;
import com.quatenix.office.persist.History;
import com.quatenix.office.persist.HistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormTest {
	/**
	 * Robolectric's application for the current test, used by the helpers and by the package
	 * manager shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private static NFormViewerActivity start(Intent intent) {
		return Robolectric.buildActivity(NFormViewerActivity.class, intent).setup().get();
	}

	private NFormViewerActivity startNewForm() {
		return start(FormUtil.createNewFormIntent(app));
	}

	/**
	 * Takes the container's newest child as the page. Once a popup window has been created, this
	 * returns the popup and not the main page.
	 */
	private static WebView page(Activity activity) {
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.webview_container);
		return (WebView) container.getChildAt(container.getChildCount() - 1);
	}

	/**
	 * Calls the client's override hook directly, as the WebView would for a navigation. A true
	 * result means the viewer handled the URL itself.
	 */
	private static boolean link(WebView page, String url) {
		return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	private static NFormActionBarView bar(NFormViewerActivity activity) {
		return (NFormActionBarView) activity.getSupportActionBar().getCustomView();
	}

	/**
	 * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
	 */
	private static boolean shown(NFormViewerActivity activity, int id) {
		return bar(activity).findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void newFormChoiceLoadsNewDocumentPage() {
		NFormViewerActivity activity = startNewForm();

		// The new-form page shows back and more but not close.
		assertEquals("http://form.office.worksmobile.com/form/newDoc.cmd?nform_mobile_viewer=t",
			shadowOf(page(activity)).getLastLoadedUrl());
		assertTrue(shown(activity, R.id.menu_back));
		assertTrue(shown(activity, R.id.action_show_more));
		assertFalse(shown(activity, R.id.close));
	}

	@Test
	public void editModeLinkSetsEditModeAndShowsName() {
		NFormViewerActivity activity = startNewForm();

		// The name arrives URL-encoded (%20) and must be shown decoded in the title.
		assertTrue(link(page(activity), "nformviewer://editMode?name=Team%20survey"));

		// Mode 2 is the bar mode the edit-mode link sets.
		assertEquals(2, bar(activity).getMode());
		assertEquals("Team survey", ((TextView) bar(activity).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void fileSavedLinkRecordsFormAsNdriveEntry() {
		NFormViewerActivity activity = startNewForm();

		// The hook's return value is ignored here; only the stored history is checked.
		link(page(activity), "nformviewer://fileSaved?ndrivePath=/forms/survey.nfm&resourceno=42&name=survey.nfm");

		// Asks for up to ten entries, so exactly one means the saved form is the only entry.
		List<History> histories = new HistoryManager(app).getHistories(10);
		assertEquals(1, histories.size());
		// The URI is passed as the assert message so that a failure shows it.
		assertTrue(histories.get(0).getUri(), histories.get(0).getUri().startsWith("ndrive://"));
		assertTrue(histories.get(0).getUri().endsWith("/forms/survey.nfm"));
		// The resourceno query value is stored as a long in the entry's extra bundle.
		assertEquals(42L, histories.get(0).getAdditionalinfo().getLong("resourceno"));
	}

	@Test
	public void moreButtonOpensPopupWhoseItemsRunInPage() {
		NFormViewerActivity activity = startNewForm();
		WebView page = page(activity);
		// Taken before any item runs, so later checks can tell whether an item loaded something
		// into the page.
		String loaded = shadowOf(page).getLastLoadedUrl();

		activity.findViewById(R.id.action_show_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.popup_menu_list);
		ListAdapter items = list.getAdapter();
		// The expected titles, in adapter order.
		String[] titles = {"Edit items", "View results", "Save as"};
		assertEquals(titles.length, items.getCount());
		for (int i = 0; i < titles.length; i++) {
			View row = items.getView(i, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
			assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
		}

		// a disabled item shows its off icon, and a click on it neither runs it nor closes the popup
		((MenuItem) items.getItem(2)).setEnabled(false);
		assertFalse(items.getView(2, null, list).findViewById(R.id.icon).isEnabled());
		// A null view is passed; the click is identified by position and id.
		list.performItemClick(null, 2, items.getItemId(2));
		assertEquals(loaded, shadowOf(page).getLastLoadedUrl());
		assertTrue(popup.isShowing());

		// Item 0 runs in the page as a javascript: URL and closes the popup.
		list.performItemClick(null, 0, items.getItemId(0));
		assertEquals("javascript:mainApp.oApp.exec(\"MENU_GO_EDIT_MOBILE\");", shadowOf(page).getLastLoadedUrl());
		assertFalse(popup.isShowing());
	}

	/**
	 * Registers a made-up activity in packageName that answers ACTION_VIEW for URIs of the given
	 * scheme. It uses the DEFAULT and BROWSABLE categories so that a browsable link resolves to
	 * it.
	 */
	private void addViewHandler(String packageName, String scheme) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName component = new ComponentName(packageName, packageName + ".View");
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(component, filter);
	}

	@Test
	public void intentLinkOpensItsAppElseItsStorePage() throws Exception {
		NFormViewerActivity activity = startNewForm();
		String url = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
		// With activity checking on, starting an intent that no registered activity can resolve
		// throws. Each start below must therefore match a handler registered here.
		shadowOf(app).checkActivities(true);
		// At first only the store scheme is registered, so the scanner app counts as not
		// installed.
		addViewHandler("com.example.store", "market");

		assertTrue(link(page(activity), url));
		// The fallback is a market details URI built from the link's package parameter.
		assertEquals(Uri.parse("market://details?id=com.example.scanner"),
			shadowOf(activity).getNextStartedActivity().getData());

		// Once the zxing scheme resolves, the same link opens the app directly. The data is
		// rebuilt from the link's scheme and path, and the package is set.
		addViewHandler("com.example.scanner", "zxing");
		assertTrue(link(page(activity), url));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("zxing://scan/"), started.getData());
		assertEquals("com.example.scanner", started.getPackage());
	}

	@Test
	public void backGoesBackInPageThenClosesViewer() {
		NFormViewerActivity activity = startNewForm();
		WebView page = page(activity);
		// Two history entries are added: the new-file page, and then the editor page as the
		// current one.
		shadowOf(page).pushEntryToHistory(NFormViewerActivity.NEW_FILE_PAGE);
		shadowOf(page).pushEntryToHistory("http://form.office.worksmobile.com/form/editor.cmd");

		// The page can go back, so back moves it to the previous entry and the viewer stays open.
		activity.onBackPressed();
		assertEquals(NFormViewerActivity.NEW_FILE_PAGE, page.getUrl());
		assertFalse(activity.isFinishing());

		// the bar's back button takes the same way
		activity.findViewById(R.id.menu_back).performClick();
		// After that one step back, the bar's back button finishes the viewer.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fileChooserHandsBackPickedFilePath() throws Exception {
		NFormViewerActivity activity = startNewForm();
		WebChromeClient chrome = shadowOf(page(activity)).getWebChromeClient();
		// A one-element array lets the anonymous callback store its value. Uri.EMPTY means no
		// value has arrived yet.
		final Uri[] picked = {Uri.EMPTY};
		ValueCallback<Uri> callback = new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				picked[0] = value;
			}
		};
		// the WebView calls this hidden method of the chrome client by reflection
		Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
		open.setAccessible(true);
		open.invoke(chrome, callback, "image/*");

		// The chooser starts a GET_CONTENT request for a result, carrying the accept type it was
		// given.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		File file = new File(app.getFilesDir(), "photo.png");
		assertTrue(file.createNewFile());
		// Delivers the result to the activity as if a picker had returned the file.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		// The callback receives a file URI built from the picked file's path.
		assertEquals(Uri.parse("file://" + file.getPath()), picked[0]);
	}

	@Test
	public void saveAsPageOffersCloseOnlyAndReadOnlyFormHasNoMoreMenu() {
		NFormViewerActivity activity = startNewForm();
		WebView page = page(activity);

		// Mode 1 is set by the summary link. A read-only form hides the more button, and
		// readOnly=false shows it again.
		link(page, "nformviewer://summaryMode?readOnly=true");
		assertEquals(1, bar(activity).getMode());
		assertTrue(shown(activity, R.id.menu_back));
		assertFalse(shown(activity, R.id.action_show_more));
		link(page, "nformviewer://summaryMode?readOnly=false");
		assertTrue(shown(activity, R.id.action_show_more));

		// When the save-as page on the form server finishes loading, the bar switches to mode 4,
		// which shows only close.
		shadowOf(page).getWebViewClient().onPageFinished(page,
			NFormViewerActivity.getFormServerName() + NFormViewerActivity.SAVE_AS_URL_PATH);
		assertEquals(4, bar(activity).getMode());
		assertTrue(shown(activity, R.id.close));
		assertFalse(shown(activity, R.id.menu_back));
		assertFalse(shown(activity, R.id.action_show_more));
	}

	@Test
	public void ndriveFormOpensInViewerWithViewerFlagAndLanguage() {
		Intent src = new Intent();
		Bundle info = new Bundle();
		info.putString("ownerid", "user");
		src.putExtra("additionalinfo", info);
		// a form named without href needs every owner key
		assertNull(NFormViewerActivity.createFormOpenIntent(app, src));

		info.putString("href", "/forms/survey.nfm");
		// Once href is added, the intent opens the viewer on the document-open path with that href
		// as ndrivePath.
		NFormViewerActivity activity = start(NFormViewerActivity.createFormOpenIntent(app, src));

		Uri loaded = Uri.parse(shadowOf(page(activity)).getLastLoadedUrl());
		assertEquals("/form/openDocMobile.cmd", loaded.getPath());
		assertEquals("/forms/survey.nfm", loaded.getQueryParameter("ndrivePath"));
		assertEquals("t", loaded.getQueryParameter("nform_mobile_viewer"));
		assertEquals("en", loaded.getQueryParameter("lang"));
	}

	@Test
	public void certificateErrorNeverLoadsThePage() {
		NFormViewerActivity activity = startNewForm();
		WebView page = page(activity);
		// Records which of proceed or cancel the viewer calls, in call order.
		final List<String> calls = new ArrayList<String>();
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				calls.add("proceed");
			}

			@Override
			public void cancel() {
				calls.add("cancel");
			}
		};
		shadowOf(page).getWebViewClient().onReceivedSslError(page, handler,
			new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://form.office.worksmobile.com/"));

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Even the dialog's positive button leads to a single cancel, so proceed is never called.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[cancel]", calls.toString());
	}

	@Test
	public void closingViewerWithPopupWindowOpenEnds() {
		// The controller is kept so the activity can be paused, stopped and destroyed later.
		ActivityController<NFormViewerActivity> viewer =
			Robolectric.buildActivity(NFormViewerActivity.class, FormUtil.createNewFormIntent(app)).setup();
		WebView page = page(viewer.get());
		// The transport hands the new WebView back to the page, as happens for a window-open
		// request.
		WebView.WebViewTransport transport = page.new WebViewTransport();
		shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true,
			Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
		// The popup is now the container's last child, and it is the same view the transport
		// carries.
		WebView popup = page(viewer.get());
		assertEquals(popup, transport.getWebView());

		// a destroy that never ends is cut short: the viewer then finds no container and fails
		final View container = viewer.get().findViewById(R.id.webview_container);
		// After ten seconds the watchdog clears the container's id so that a lookup by id finds
		// nothing. interrupt ends the wait early once destroy returns.
		Thread watchdog = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(10000);
					container.setId(View.NO_ID);
				} catch (InterruptedException e) {
				}
			}
		};
		watchdog.start();
		viewer.pause().stop().destroy();
		watchdog.interrupt();
		// On destroy the viewer closes the popup by loading window.close() in it.
		assertEquals("javascript:window.close()", shadowOf(popup).getLastLoadedUrl());
	}
}
