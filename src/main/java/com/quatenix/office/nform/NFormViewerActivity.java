/*
 * Shows form pages in a stack of WebViews and turns page navigation into action-bar modes and
 * native actions. onCreate loads the first WebView with either the launch intent's URI or the
 * new-file page. Before loading, it rewrites the URI's scheme and adds the viewer flag and a
 * language parameter. Pages opened with window.open get new views stacked in the container, and
 * the last child is the active one. WebClient intercepts "nformviewer" URLs to switch modes, track
 * the file name and record saves in the shared history field, and it sends intent and mapped app
 * schemes to other apps or their store pages. Back steps walk the active view's history before
 * popping views, and the history record is written on pause and after saves.
 */
package com.quatenix.office.nform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatenix.office.Logger;
import com.quatenix.office.R;
import com.quatenix.office.persist.History;
import com.quatenix.office.persist.HistoryManager;
import com.quatenix.office.utils.ActionItemListener;
import com.quatenix.office.utils.ConfigUtil;
import com.quatenix.office.utils.CustomPopupMenu;
import com.quatenix.office.utils.DocumentProviderUtil;
import com.quatenix.office.utils.Util;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 폼 뷰어를 표시하기 위한 액티비티
 */
public class NFormViewerActivity extends AppCompatActivity implements ActionItemListener {
	/**
	 * Request code shared by openFileChooserAction and onActivityResult, so the picked file can be
	 * handed back to the waiting page callback.
	 */
	private static final int REQUEST_SELECT_LOCAL_FILE = 1;

	//  외부 앱 링크를 처리하기 위한 스키마 -> 패키지 매핑
	private Map<String, String> customSchemeMapping;

	private LayoutInflater inflater;
	/**
	 * Debug-only label that onPageFinished updates with every finished URL; tapping it opens the
	 * developer menu.
	 */
	private TextView urlview;

	/**
	 * Pending page file-chooser callback: set in openFileChooserAction, then delivered and cleared
	 * in onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;

	/**
	 * Backing list and adapter for the on-screen log; entries are added only through addLog, which
	 * does nothing outside debug builds.
	 */
	private LogAdapter logAdapter;
	private List<String> logList;

	// webview id 및 관리를 위한 변수들
	private int nextWebViewId;
	/**
	 * Scheme of the previous intercepted URL; a "market" link is opened only when this is not a
	 * mapped app scheme.
	 */
	private String lastScheme;

	/**
	 * Record for the document on screen. loadHistory loads it, replaceHistory swaps it when a save
	 * reports a different URI, and onPause timestamps and stores it.
	 */
	private History history;
	private HistoryManager historyManager;

	private static final String START_PAGE = "http://www.vendor.example/test/nform_test/start.html";
	/**
	 * Hosts that onCreate gives a "nform_mobile_viewer=t" cookie, unless their existing cookie
	 * already contains that name.
	 */
	private static final String[] COOKIE_URLS = new String[]{
		"alpha.form.office.naver.com",
		"d.office.naver.com",
		"form.office.naver.com",
		"form1.office.naver.com",
		"form2.office.naver.com",
		"form3.office.naver.com",
		"form4.office.naver.com",
		"form5.office.naver.com",
		"form6.office.naver.com",
		"form7.office.naver.com",
		"form8.office.naver.com",
		"form9.office.naver.com",
		"alpha.form.office.works.naver.com",
		"form.office.works.naver.com",
		"form1.office.works.naver.com",
		"form2.office.works.naver.com",
		"alpha.form.office.worksmobile.com",
		"form.office.worksmobile.com",
		"form1.office.worksmobile.com",
		"form2.office.worksmobile.com",
		"alpha.form.office.nhncorp.com",
		"form.office.nhncorp.com",
		"form1.office.nhncorp.com",
		"form2.office.nhncorp.com",
		"alpha.form.office.navercorp.com",
		"form.office.navercorp.com",
		"form1.office.navercorp.com",
		"form2.office.navercorp.com",
		"cbt.office.naver.com",
		"cell.wo.naver.com",

		"www.vendor.example"
	};

	/**
	 * Matched as a substring of the whole URL, not the path; setModeByUrl hides the action bar
	 * when it is present.
	 */
	public static final String SELECT_IMAGE_FROM_NDRIVE_PARAM = "attachImageNdriveMobile.cmd";
	/**
	 * Built once at class initialisation from getFormServerName, so it reflects the build flags at
	 * that moment.
	 */
	public static final String LOGIN_PAGE =  getFormServerName() + "/loginPage.cmd?nform_mobile_viewer=t";
	/**
	 * Compared for exact equality with the URL path in setModeByUrl, which hides the action bar on
	 * that page.
	 */
	public static final String NAVER_LOGIN_PAGE = "/nidlogin.login";
	public static final String NEW_FILE_PAGE = getFormServerName() + "/form/newDoc.cmd?nform_mobile_viewer=t";
	/**
	 * Path that setModeByUrl maps to mode 4 and that closeSaveAs searches for in the back-forward
	 * list.
	 */
	public static final String SAVE_AS_URL_PATH = "/form/editorMobileSave.cmd";

	// url path를 모드로 매핑하여 각 모드에 맞는 UI를 표시하기 위한 변수
	private Map<String, Integer> urlPathToModeMapping;
	private String cookieValue;
	/**
	 * Current document name taken from the "name" query parameter of nformviewer URLs; it starts
	 * empty.
	 */
	private String fileName;

	@Override
	protected void onStart() {
		super.onStart();
	}


	/**
	 * Builds the UI and cookies, creates the first WebView, and then loads either the launch URI
	 * or the new-file page. The WebView must exist before the load so that later calls to
	 * getActiveWebView find it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nform_viewer);


		// Maps URL schemes to app packages; shouldOverrideUrlLoading launches the scheme's intent,
		// and the package name is used for the store fallback.
		customSchemeMapping = new HashMap<String, String>();
		customSchemeMapping.put("bandapp", "com.nhn.android.band");
		customSchemeMapping.put("line", "jp.naver.line.android");
		customSchemeMapping.put("kakaolink", "com.kakao.talk");
		customSchemeMapping.put("storylink", "com.kakao.story");
		customSchemeMapping.put("myp", "net.daum.android.air");

		// Creates the sync manager that onResume, onPause and removeWebView later reach through
		// getInstance.
		CookieSyncManager.createInstance(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// getActionBarView casts this custom view to NFormActionBarView, so the layout's root must
		// be that type.
		actionBar.setCustomView(R.layout.actionbar_nform);
		actionBar.setDisplayShowCustomEnabled(true);
		Util.setActionbarPadding0(this);

		// History is looked up before the first page loads, so fileSaved can compare against it.
		historyManager = new HistoryManager(this);
		loadHistory();

		// View ids start here and increase by one for each created WebView; log lines print them
		// in hex to tell the views apart.
		nextWebViewId = 0x01000001;

		urlPathToModeMapping = new HashMap<String, Integer>();
		// Seeds one path-to-mode entry; shouldOverrideUrlLoading adds more at run time whenever an
		// nformviewer mode URL arrives.
		urlPathToModeMapping.put("/form/responseViewMobile.cmd", 3);

		logList = new ArrayList<String>();
		inflater = LayoutInflater.from(this);
		urlview = (TextView)findViewById(R.id.urlview);

        CookieManager cookie = CookieManager.getInstance();
        cookie.setAcceptCookie(true);

        // A host gets the flag cookie when it has no cookie at all or when its cookie lacks the
        // name. Setting a single name=value pair adds or replaces that cookie and leaves the
        // others alone.
        for(String cookieUrl : COOKIE_URLS) {
            String currCookie = cookie.getCookie(cookieUrl);
            if (currCookie ==null || currCookie.isEmpty()) {
                cookie.setCookie(cookieUrl, "nform_mobile_viewer=t");
            } else if (!currCookie.contains("nform_mobile_viewer")) {
                cookie.setCookie(cookieUrl, "nform_mobile_viewer=t");
            }
        }

		setMode(0);

		fileName = "";
		getSupportActionBar().setTitle(fileName);

		WebView webview = createNewWebViewAndAdd();

		Uri uri = null;
		String url = null;

		if (getIntent() != null) {
			uri = getIntent().getData();
		}

		if (uri != null) {
			Uri.Builder builder = uri.buildUpon();
			if (uri.getScheme().equals("https")) {
				builder.scheme("https");
			} else if (uri.getScheme().equals("nform")) {
				builder.scheme(getFormServerScheme());
			} else {
				builder.scheme("http");
			}

			String value = uri.getQueryParameter("nform_mobile_viewer");
			// The flag is appended only when the parameter is absent, so any value the link
			// already carries is kept as is.
			if (value == null) {
				builder.appendQueryParameter("nform_mobile_viewer", "t");
			}

			Configuration cfg = getResources().getConfiguration();
			Locale locale = cfg.locale;

			if (locale != null) {
				String language = locale.getLanguage();
				String country = locale.getCountry();

				// Both parts are lowercased before matching. Only ko, en, ja, zh-TW and zh-CN
				// produce a lang parameter; for example, zh with country HK, or fr, sends none.
				language = language == null ? "" : language.toLowerCase();
				country = country == null ? "" : country.toLowerCase();

				Logger.d("language : %s  country : %s", language, locale.getCountry());
				String langParam = null;
				if ("ko".equals(language)) {
					langParam = "ko";
				} else if ("en".equals(language)) {
					langParam = "en";
				} else if ("ja".equals(language)) {
					langParam = "ja";
				} else if ("zh".equals(language) && "tw".equals(country)) {
					langParam = "zh_TW";
				} else if ("zh".equals(language) && "cn".equals(country)) {
					langParam = "zh";
				}

				if (langParam != null) {
					builder.appendQueryParameter("lang", langParam);
				}
			}
			url = builder.build().toString();
		}

		// Without launch data, the viewer opens the new-file page.
		url = url == null ? NEW_FILE_PAGE : url;
		webview.loadUrl(url);

		ListView logs = (ListView)findViewById(R.id.log_list);
		logAdapter = new LogAdapter();
		logs.setAdapter(logAdapter);

		// Debug builds show the URL label and the log list, and tapping the label opens the
		// developer menu.
		if (ConfigUtil.isDebug()) {
			View urlView = findViewById(R.id.urlview);
			urlView.setVisibility(View.VISIBLE);
			urlView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDevMenu(v);
				}
			});
			findViewById(R.id.log_list).setVisibility(View.VISIBLE);
		}

		Util.disableMultiTouchViews(this);

		Logger.d("history : %s", history);
	}

    /**
     * On a long press over a link whose URL starts with "http" (which includes https), copies the
     * URL to the clipboard and shows a toast instead of adding menu items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v instanceof WebView) {
            WebView webview = (WebView)v;
            WebView.HitTestResult result = webview.getHitTestResult();

            MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener()
            {

                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    return true;
                }
            };

            if ((result.getType() == WebView.HitTestResult.ANCHOR_TYPE
                    || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) && result.getExtra().startsWith("http")) {

                // Before Honeycomb only the text-only clipboard service exists; later versions set
                // a plain-text ClipData clip.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(result.getExtra());
                } else {
                    android.content.ClipboardManager clipboard= (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", result.getExtra());
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(this, R.string.message_copied_to_clipboard, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The active view is the last child added to the container, so views opened by onCreateWindow
     * cover the earlier ones; returns null when the container is empty.
     */
    private WebView getActiveWebView() {
		ViewGroup container = (ViewGroup)findViewById(R.id.webview_container);
		return container.getChildCount() == 0 ? null
			: (WebView)container.getChildAt(container.getChildCount() - 1);
	}

	/**
	 * Inflates a WebView, gives it the next id, and adds it to the container, where it becomes the
	 * active view at once. It then configures settings and clients, and registers the view for the
	 * long-press link menu.
	 */
	private WebView createNewWebViewAndAdd() {
		ViewGroup container = (ViewGroup)findViewById(R.id.webview_container);
		WebView webview = (WebView)inflater.inflate(R.layout.nform_webview, container, false);

		webview.setId(nextWebViewId);
		nextWebViewId++;

		container.addView(webview);

		WebSettings webSettings = webview.getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(true);
		}
		webSettings.setJavaScriptEnabled(true);
		// With multiple windows enabled, window.open calls reach ChromeClient.onCreateWindow,
		// which stacks a new view.
		webSettings.setSupportMultipleWindows(true);
		webview.setWebViewClient(new WebClient());
		webview.setWebChromeClient(new ChromeClient());

		String userAgent = webSettings.getUserAgentString();
		// Appends a fixed in-app marker with app version numbers to the default user agent,
		// keeping the original string as the prefix.
		String newUserAgent = String.format("%s NAVER(inapp; office; %d; %s)", userAgent, 118, "1.1.8");
		webSettings.setUserAgentString(newUserAgent);

        registerForContextMenu(webview);
        return webview;
    }

	/**
	 * Takes the document URI from the launch intent through Util.getUriFromBundle and loads its
	 * stored history. The intent's "additionalinfo" bundle is attached to it; history stays null
	 * when there is no URI or no stored entry.
	 */
	private void loadHistory() {
		Intent intent = getIntent();
		Uri uri = Util.getUriFromBundle(intent);

		if (uri != null) {
			Bundle info = intent.getBundleExtra("additionalinfo");
			history = historyManager.getHistory(uri.toString());
			if (history != null) {
				history.setAdditionalinfo(info);
			}
		}
	}

	/**
	 * 현재 모드를 변경.
	 *
	 * @param mode 변경할 모드
	 */
	private void setMode(int mode) {
		getActionBarView().setMode(mode);

		// Mode 4 (used for the save-as path) focuses the active view now and again after 300 ms,
		// just before asking for the soft keyboard.
		if (mode == 4) {
			final WebView view = getActiveWebView();
			if (view != null) {
				view.requestFocus();
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						view.requestFocus();
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(view, 0);
					}
				}, 300);
			}
		}
	}

	/**
	 * 액션 바용 뷰 객체 반환.
	 *
	 * @return {@link com.quatenix.office.nform.NFormActionBarView}
	 */
	private NFormActionBarView getActionBarView() {
		return (NFormActionBarView)getSupportActionBar().getCustomView();
	}

	/**
	 * debug 용 로그 메시지 출력
	 *
	 * @param message 메시지
	 * @param items 포맷에 사용할 리스트
	 */
	private void addLog(String message, Object ... items) {
		if (ConfigUtil.isDebug()) {
			// With no arguments the message is used verbatim, so a text containing '%' is not run
			// through String.format; for example, addLog("close window") logs as is.
			String s = items == null || items.length == 0 ? message : String.format(message, items);
			logList.add(s);
			logAdapter.notifyDataSetChanged();

			ListView list = (ListView)findViewById(R.id.log_list);
			// Scrolls the list to the newest entry after each addition.
			list.setSelection(logAdapter.getCount() - 1);
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * Moves back in the active view's history first. At its start, the view is handed to
	 * removeLastWebView, which finishes the activity for the only view or asks the page to close
	 * itself otherwise.
	 */
	private void handleBack() {
		WebView webview = getActiveWebView();
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
		} else {
			removeLastWebView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Anchored to the action-bar "more" button; a selected item comes back through onItemClicked
	 * into handleMenu.
	 */
	private void showMoreMenu() {
		View view = findViewById(R.id.action_show_more);
		CustomPopupMenu popupMenu = new CustomPopupMenu(this, view, R.attr.listPopupWindowStyle, R.menu.nform_viewer_popup_menu);
		popupMenu.setListener(this);
		popupMenu.setBackgroundRes(R.drawable.bg_overflow_menu);
		popupMenu.show();
	}

	/**
	 * Some items act directly. The rest set cmd to either an http URL, which is loaded as is, or a
	 * page script, which is prefixed with "javascript:"; for example, menu_saveas loads
	 * javascript:mainApp.oApp.exec("SAVEAS");.
	 */
	private void handleMenu(int menuId) {
		String cmd = null;
		switch (menuId) {
			case R.id.menu_back:
				handleBack();
				break;
			case R.id.close:
				closeSaveAs();
				break;
			case R.id.action_show_more:
				showMoreMenu();
				break;
			case R.id.action_edit_item:
				cmd = "mainApp.oApp.exec(\"MENU_GO_EDIT_MOBILE\");";
				break;
			case R.id.action_resultview:
				cmd = "mainApp.oApp.exec(\"MENU_SUMMARY_MOBILE\");";
				break;
			case R.id.menu_saveas:
				cmd = "mainApp.oApp.exec(\"SAVEAS\");";
				break;
			case R.id.action_move_to_start:
				cmd = START_PAGE;
				break;
			case R.id.action_move_to_login:
				cmd = LOGIN_PAGE;
				break;
			case R.id.action_move_to_newfile:
				cmd = NEW_FILE_PAGE;
				break;
			case R.id.action_new_form_file:
				cmd = NEW_FILE_PAGE;
				break;
			case R.id.action_refresh:
				WebView webview = getActiveWebView();
				webview.reload();
				break;
			case R.id.action_toggle_log_view:
				boolean visible = findViewById(R.id.log_list).getVisibility() == View.VISIBLE;
				findViewById(R.id.log_list).setVisibility(visible ? View.GONE : View.VISIBLE);
				break;
		}

		if (cmd != null) {
			WebView webview = getActiveWebView();
			if (webview != null) {
				cmd = cmd.startsWith("http") ? cmd : "javascript:" + cmd;
				webview.loadUrl(cmd);
			}
		}
	}

	/**
	 * Debug popup over the URL label. Its toggle title and action use the log visibility captured
	 * when the menu opens, and no popup appears when there is no active view.
	 */
	private void showDevMenu(View anchor) {
		PopupMenu popup = new PopupMenu(this, anchor);

		MenuInflater mi = new MenuInflater(this);
		mi.inflate(R.menu.nform_viewer_dev_menu, popup.getMenu());

		final WebView webview = getActiveWebView();
		if (webview != null) {
			final boolean visible = findViewById(R.id.log_list).getVisibility() == View.VISIBLE;

			String toggleTitle = visible ? "로그 숨기기" : "로그 보기";
			popup.getMenu().findItem(R.id.action_toggle_log_view).setTitle(toggleTitle);

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					switch (menuItem.getItemId()) {
						case R.id.action_move_to_start:
							webview.loadUrl(START_PAGE);
							break;
						case R.id.action_move_to_login:
							webview.loadUrl(LOGIN_PAGE);
							break;
						case R.id.action_move_to_newfile:
							webview.loadUrl(NEW_FILE_PAGE);
							break;
						case R.id.action_new_form_file:
							webview.loadUrl(NEW_FILE_PAGE);
							break;
						case R.id.action_refresh:
							webview.reload();
							break;
						case R.id.action_toggle_log_view:
							findViewById(R.id.log_list).setVisibility(visible ? View.GONE : View.VISIBLE);
							break;
					}

					return true;
				}
			});
			popup.show();
		}
	}
	/**
	 * 저장/복사 화면을 종료한다.
	 * 저장 화면으로 오기 전 화면으로 이동한다.
	 */
	private void closeSaveAs() {
		WebView web = getActiveWebView();
		if (web != null) {
			WebBackForwardList history = web.copyBackForwardList();
			if (history != null) {
				// Searches back from the current entry to the newest save-as page, then jumps to
				// the entry just before it. For example, [A, B, SaveAs, C] at index 3 finds index
				// 2, moves by 2-1-3 = -2 and lands on B.
				int currIndex = history.getCurrentIndex();
				int foundIndex = -1;
				for (int i = currIndex; i >= 0; i--) {
					WebHistoryItem item = history.getItemAtIndex(i);
					String url = item.getUrl();
					Uri uri = Uri.parse(url);
					if (uri.getPath().equals(SAVE_AS_URL_PATH)) {
						foundIndex = i;
						break;
					}
				}

				// A plain goBack is used when the save-as page is the current entry, is at index
				// 0, or is not found.
				if (foundIndex != currIndex && foundIndex > 0) {
					web.goBackOrForward(foundIndex - 1 - currIndex);
				} else {
					web.goBack();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The action bar view gets the new configuration so it can adjust its own layout.
		NFormActionBarView view = (NFormActionBarView)getSupportActionBar().getCustomView();
		view.configurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_SELECT_LOCAL_FILE:
				addLog("selected file : resultCode (%d)", resultCode);
				logIntent("    %s", data);
				if (mUploadMessage != null) {
					Uri selected = null;
					if (resultCode == RESULT_OK) {
						String path = DocumentProviderUtil.getPath(this, data.getData());
						if (path != null) {
							selected = Uri.parse("file://" + path);
						}
					}

					Log.d("selected file", "selected file : [" + selected + "]");
					addLog("selected file : result => %s", selected);
					mUploadMessage.onReceiveValue(selected);
				}
				mUploadMessage = null;
				break;
		}

	}

	/**
	 * Formats the intent's data and its extras, sorted by key with one indented line each, into a
	 * single argument for addLog.
	 */
	private void logIntent(String format, Intent intent) {
		StringBuilder builder = new StringBuilder();
		if (intent == null) {
			builder.append("intent null\n");
		} else {
			builder.append("data : ").append(intent.getData()).append('\n');
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				List<String> keys = new ArrayList<String>(bundle.keySet());
				Collections.sort(keys);

				for (String key : keys) {
					Object v = bundle.get(key);
					builder.append("        ").append(key).append(':').append(v).append('\n');
				}
			}
		}

		addLog(format, builder.toString());
	}

    @Override
	protected void onResume() {
		super.onResume();
		// Cookie syncing runs while the activity is in the foreground and is stopped in onPause.
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Forces a cookie sync and waits two seconds on the UI thread before stopping sync. It then
	 * stamps the history record with the current time and stores it.
	 */
	@Override
	protected void onPause() {
		CookieSyncManager.getInstance().sync();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {}

		CookieSyncManager.getInstance().stopSync();

		if (history != null) {
			history.setDateTime(System.currentTimeMillis());
			historyManager.updateHistory(history);
		}
		super.onPause();
	}

    @Override
    protected void onDestroy() {
        // The loop ends at the first false. A single view is removed (true), and the next pass
        // finds none (false); with several views, the top page is asked to close, and false
        // returns at once.
        while (removeLastWebView()) {}
        super.onDestroy();
    }

	/**
	 * Returns true only when the sole remaining view was removed and finish() called. With several
	 * views it loads window.close() into the top one, leaving removal to onCloseWindow, and
	 * returns false; with no view it also returns false.
	 */
	private boolean removeLastWebView() {
		boolean removed = true;

		WebView webview = getActiveWebView();
		if (webview == null) {
			removed = false;
		} else {
			CookieManager.getInstance();
			ViewGroup container = (ViewGroup)findViewById(R.id.webview_container);
			if (container.getChildCount() <= 1) {
				removeWebView(webview);
				finish();
			} else {
				webview.loadUrl("javascript:window.close()");
				removed = false;
			}
		}

		return removed;
	}

	/**
	 * Syncs cookies, detaches the view and drops its context-menu registration. It then reapplies
	 * the mode and action-bar state for the URL of the view now on top.
	 */
	private void removeWebView(WebView webview) {
		CookieSyncManager.getInstance().sync();

		ViewParent parent = webview.getParent();
		if (parent instanceof  ViewGroup) {
            unregisterForContextMenu(webview);
            ((ViewGroup)parent).removeView(webview);
		}

		WebView activeWebView = getActiveWebView();
		if (activeWebView != null) {
			String url = activeWebView.getUrl();
			setModeByUrl(url);
		}
	}

    @Override
    public void onPreparePopupMenu(Menu menu) {
    }

    @Override
    public void onItemClicked(int itemId, Object item) {
        handleMenu(itemId);
    }

	private void updateFileName(Uri uri) {
		if (uri != null) {
			String fileName = uri.getQueryParameter("name");
			if (fileName != null) {
				// Before Ice Cream Sandwich, getQueryParameter left '+' undecoded, so it is turned
				// into a space by hand here.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					fileName = fileName.replace('+', ' ');
				}
				this.fileName = fileName;
				getActionBarView().setTitle(this.fileName);
			}
		}
	}

	/**
	 * url의 path를 {@link NFormActionBarView}에 설정된 모드로 변환하여 적용한다.
	 *
	 * @param url {@link WebView}에 표시하고자 하는 url
	 */
	private void setModeByUrl(String url) {
		Uri uri = Uri.parse(url);
		// Only http and https URLs change the UI. The login path and the image-attach command hide
		// the action bar, and any other page shows it again.
		if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
			String path = uri.getPath();
			if (path != null) {
				ActionBar bar = getSupportActionBar();
				if (path.equals(NAVER_LOGIN_PAGE) || url.contains(SELECT_IMAGE_FROM_NDRIVE_PARAM)) {
					bar.hide();
				} else {
					if (!bar.isShowing()) {
						bar.show();
					}
				}

				// The save-as path always gives mode 4. Other paths use the learned mapping, and
				// an unknown path leaves the current mode unchanged.
				if (path.equals(SAVE_AS_URL_PATH)) {
					setMode(4);
				} else {
					Integer mode = urlPathToModeMapping.get(path);
                    if (mode != null) {
                        setMode(mode);
                    }
				}
			}
		}
	}

    /**
     * Only an explicit readOnly=true or readOnly=false changes the action bar; a missing or other
     * value leaves the state as it was.
     */
    private void setReadOnly(String url) {
        Uri uri= Uri.parse(url);
        String param = uri.getQueryParameter("readOnly");
        NFormActionBarView bar = (NFormActionBarView) getSupportActionBar().getCustomView();

        if ("true".equals(param)) {
            bar.setReadOnly(true);
        } else if ("false".equals(param)) {
            bar.setReadOnly(false);
        }
    }

    /**
     *  드라이브 링크를 처리하기 위해 intent url을 생성한다.
     *
     * @param context Context
     * @param src {@link Intent}
     * @return 생성된 Intent
     */
	public static Intent createFormOpenIntent(Context context, Intent src) {
		// Returns null without an "additionalinfo" bundle. Otherwise it builds <form
		// server>/form/openDocMobile.cmd and adds either the href as ndrivePath or all five owner
		// keys.
		Bundle additionalinfo = src.getBundleExtra("additionalinfo");
		Intent intent = null;
		if (additionalinfo != null) {
			intent = new Intent(context, NFormViewerActivity.class);
			Uri uri = Uri.parse(getFormServerName());
			Uri.Builder builder = uri.buildUpon();
			builder.appendEncodedPath("form/openDocMobile.cmd");


			String ndrivePath = additionalinfo.getString("href");
			if (ndrivePath == null) {
				// Every key is required, and one missing key makes the whole method return null.
				// subpath gets a leading slash in the query, so "docs/a" becomes "/docs/a".
				String[] keys = new String[]{"ownerid", "owneridx", "owneridcnum",
					"subpath", "shareno"};
				for (String key : keys) {
					String value = getString(additionalinfo, key);
					if (value == null) {
						return null;
					}
					if (key.equals("subpath") && !value.startsWith("/")) {
						value = "/" + value;
					}
					builder.appendQueryParameter(key, value);
				}

				ndrivePath = getString(additionalinfo, "subpath");
			} else {
				builder.appendQueryParameter("ndrivePath", ndrivePath);
			}

			intent.setData(builder.build());
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("additionalinfo", additionalinfo);
			intent.putExtra("ndrivePath", "ndrive://" + ndrivePath);
		}

		return intent;
	}

	/**
	 * Picks the host by the first matching build flag (release, then preview, then debug) and
	 * returns null when none matches.
	 */
	public static String getFormServerName() {
		if (ConfigUtil.isRelease()) {
			return "http://form.office.worksmobile.com";
		} else if (ConfigUtil.isPreview()) {
			return "http://alpha.form.office.worksmobile.com";
		} else if (ConfigUtil.isDebug()) {
			return "http://cbt.office.naver.com";
		}
		return null;
	}

	public static String getFormServerScheme() {
		// The Works and NCS configurations use https; all others use http.
		if (ConfigUtil.isWorks() || ConfigUtil.isNCS()) {
			return "https";
		} else {
			return "http";
		}
	}

	/**
	 * Converts any stored type through toString, so long values written by fromUri come back as
	 * decimal strings.
	 */
	private static String getString(Bundle bundle, String key) {
		Object value = bundle.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Shows logList in the debug list; each item's id is its position, and recycled rows are
	 * reused when given.
	 */
	class LogAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return logList.size();
		}

		@Override
		public Object getItem(int position) {
			return logList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = inflater.inflate(R.layout.nform_log_item, parent, false);
			}
			TextView textView = (TextView)view.findViewById(R.id.text1);
			textView.setText(logList.get(position));
			return textView;
		}
	}

	private class ChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Console output goes to both the logger and the on-screen log, and returning true
			// marks the message as handled.
			String msg = String.format("%s:%d - %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
			Logger.d("console %s", msg);
			addLog("console : %s:%d - %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());

			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			try {
				// Shows alert() text in a dialog. result.confirm runs on dismiss, so the page's
				// alert call returns however the dialog is closed.
				AlertDialog.Builder builder = new AlertDialog.Builder(NFormViewerActivity.this)
					.setMessage(message).setTitle("form")
					.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						result.confirm();
					}
				});
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				// the activity window may already be gone; the alert is skipped
			}
			return true;
		}


		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// Creates a new view, which becomes the active one, and hands it to the WebView
			// through the transport. sendToTarget completes window creation so the new page loads
			// there.
			Logger.d("onCreateWindow %b  %b", isDialog, isUserGesture);
			addLog("create new window");
			WebView newWebView = createNewWebViewAndAdd();

			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			// Removes the closing view. The activity finishes only when no view remains, which is
			// how window.close from removeLastWebView ends in a pop.
			addLog("close window");
			removeWebView(window);
			if (getActiveWebView() == null) {
				finish();
			}
		}

		//The undocumented magic method override
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
			openFileChooserAction(uploadMsg, AcceptType);
		}

		//The undocumented magic method override
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType) {
			openFileChooserAction(uploadMsg, AcceptType);
		}

		/**
		 * The three openFileChooser overloads all go through openFileChooserAction; this one has
		 * no accept type and passes null.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooserAction(uploadMsg, null);
		}

		public void openFileChooserAction(ValueCallback<Uri> uploadMsg, String AcceptType) {
			addLog("openFileChooserAction");
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			if (AcceptType != null && AcceptType.equals("image/*")) {
				i.setType("image/*");
			} else {
				i.setType("*/*");
			}
			startActivityForResult(i, REQUEST_SELECT_LOCAL_FILE);
		}
	}

	private class WebClient extends WebViewClient {

		/**
		 * Returning true keeps the WebView on its page, and false lets it load the URL. Only
		 * http(s) and unmatched schemes return false, and so does any exception thrown while
		 * handling, such as a non-numeric long in fileSaved.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String scheme;

			try {
                Logger.d("url %s", url);
                addLog("url (0x%x): %s", view.getId(), url);

				Uri uri = Uri.parse(url);
				scheme = uri.getScheme();

				// The host names the action. editMode sets mode 2, summaryMode and resultviewMode
				// set mode 1, and previewMode sets mode 3 with a direct action-bar update.
				// fileSaved sets no mode, and edit, summary and fileSaved also update the file
				// name.
				if (scheme.equals("nformviewer")) {
					int mode = -1;
					String path = uri.getHost();
					if (path.equals("editMode")) {
						mode = 2;
						updateFileName(uri);
					} else if (path.equals("summaryMode")) {
						mode = 1;

						updateFileName(uri);
					} else if (path.equals("previewMode")) {
						mode = 3;
						getActionBarView().setMode(mode);
					} else if (path.equals("resultviewMode")) {
						mode = 1;
					} else if (path.equals("fileSaved")) {
						fileSaved(uri);
                        updateFileName(uri);
					}

                    setReadOnly(url);

					// Records the active page's path under the new mode, so later visits restore
					// the mode through setModeByUrl. For example, a page at path P sending
					// editMode stores P→2.
					if (mode >= 0) {
						Uri currUri = Uri.parse(getActiveWebView().getUrl());
						if (!currUri.getScheme().equals("nformviewer")) {
							String currPath = currUri.getPath();
							urlPathToModeMapping.put(currPath, mode);
							addLog("add mapping %s => [%d]", currPath, mode);
						}

						setMode(mode);
					}

					lastScheme = scheme;
					return true;
				} else if (scheme.startsWith("intent")) {
					handleIntentLink(url);
					lastScheme = scheme;
					return true;
				} else if (scheme.startsWith("http") || scheme.startsWith("https")) {
					lastScheme = scheme;

					return false;
				} else if (customSchemeMapping.get(scheme) != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);

					String packageName = customSchemeMapping.get(scheme);
					startActivityOrMoveGooglePlay(NFormViewerActivity.this, intent, packageName);
					lastScheme = scheme;
					return true;
				} else if (scheme.equals("market")) {
					// A market link that follows a mapped app scheme is skipped, because
					// startActivityOrMoveGooglePlay already opened the store for that app.
					if (lastScheme == null || customSchemeMapping.get(lastScheme) == null) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}

					lastScheme = scheme;
					return true;
				}
			} catch (Exception e) {
                addLog("url : error - %s (%s)", url, e.getMessage());
				Logger.d("error", e);
			}

			return false;
		}

		private boolean handleIntentLink(String url) {
			boolean handled = true;
			if (url != null && url.startsWith("intent://")) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						intent.setSelector(null);
					}
					String packageName = intent.getPackage();
					startActivityOrMoveGooglePlay(NFormViewerActivity.this, intent, packageName);
				} catch (URISyntaxException e) {
					handled = false;
				}
			} else {
				handled = false;
			}

			return handled;
		}

		/**
		 * Splits on ';' and keeps trimmed key=value parts whose key is not empty. For example,
		 * "a=1; b = 2;c" gives {a=1, b=2}, and "=x" is dropped.
		 */
		private Map<String, String> parseFragment(String fragment) {
			String[] parts = fragment.split(";");

			Map<String, String> result = new HashMap<String, String>();
			for (String part : parts) {
				int pos = part.indexOf('=');
				if (pos > 0) {
					String key = part.substring(0, pos).trim();
					String value = part.substring(pos + 1).trim();
					result.put(key, value);
				}
			}

			return result;
		}

		/**
		 * Tries the app intent, then the store's market URI, then the store's web page, and stops
		 * at the first start that does not throw. Nothing happens when the intent or the package
		 * is null.
		 */
		private void startActivityOrMoveGooglePlay(Activity activity, Intent execIntent, String packageName) {
			if (execIntent != null && packageName != null) {
				Intent[] intents = new Intent[] {
					execIntent,
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)),
					new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName))
				};

				for (Intent intent : intents) {
					try {
						activity.startActivity(intent);
						return;
					} catch (Exception e) {}
				}
			}
		}

		/**
		 * Builds the saved document's bundle from the URL, then derives its URI the same way
		 * loadHistory does. With no history a new record is made; with a different URI the old one
		 * is stored first and then replaced; with the same URI nothing changes.
		 */
		private void fileSaved(Uri uri) {
			Bundle saveResult = fromUri(uri);
			Intent intent = new Intent();
			intent.putExtra("additionalinfo", saveResult);
			Uri saveUri = Util.getUriFromBundle(intent);
			if (saveUri != null) {
				String saveUriString = saveUri.toString();
				if (history == null) {
					replaceHistory(saveUri, saveResult);
				} else if (!history.getUri().equals(saveUriString)) {
					// 현재와 다른 경우면 이전 히스토리를 갱신하고 최신것으로 변경
					historyManager.updateHistory(history);
					replaceHistory(saveUri, saveResult);
				}
			}
		}

		private Bundle fromUri(Uri uri) {
			Bundle bundle = new Bundle();

			// The keys run in parallel with their types: "s" keys are stored as strings and "l"
			// keys as longs. ndrivePath is stored under "href", matching the launch-extra layout
			// that createFormOpenIntent reads. For example, ?ndrivePath=/a&resourceno=12 gives
			// {href="/a", resourceno=12L}.
			String[] srcKeys = new String[] {"ndrivePath", "resourceno", "ownerid", "owneridx", "owneridcnum", "subpath", "shareno"};
			String[] types = new String[] {"s", "l", "s", "l", "l", "s", "l"};
			for (int i = 0; i < srcKeys.length; i++) {
				String k = srcKeys[i];
				String type = types[i];

				add(uri, k, bundle, k.equals("ndrivePath") ? "href" : k, type);
			}

			return bundle;
		}

		private void add(Uri srcUri, String srcKey, Bundle dstBundle, String dstKey, String dstType) {
			String value = srcUri.getQueryParameter(srcKey);
			// Missing or empty parameters are skipped, and Long.parseLong throws on a non-numeric
			// value for an "l" key.
			if (value != null && !value.isEmpty()) {
				if (dstType.equals("l")) {
					dstBundle.putLong(dstKey, Long.parseLong(value));
				} else {
					dstBundle.putString(dstKey, value);
				}
			}
		}

		/**
		 * Also writes the bundle back into the activity's intent, so later reads of getIntent
		 * describe the newly saved document.
		 */
		private void replaceHistory(Uri uri, Bundle additionalInfo) {
			History newHistory = new History();
			newHistory.setUri(uri.toString());
			newHistory.setAdditionalinfo(additionalInfo);
			newHistory.setDateTime(System.currentTimeMillis());

			history = newHistory;
			historyManager.updateHistory(history);
			getIntent().putExtra("additionalinfo", additionalInfo);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			urlview.setText(url);

			// The start page forces mode 0 after the URL-based mode is applied. The keyboard test
			// page gets the same delayed focus and keyboard request that mode 4 uses.
			setModeByUrl(url);

			if (url.equals(START_PAGE)) {
				setMode(0);
			}

			if (url.contains("/test/nform_test/keyboard.html")) {
				final WebView web = NFormViewerActivity.this.getActiveWebView();
				if (web != null) {
					web.requestFocus();
					web.postDelayed(new Runnable() {
						@Override
						public void run() {
							web.requestFocus();
							InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.showSoftInput(web, 0);
						}
					}, 300);
				}
			}
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// The message follows the primary error, falling back to a generic text. Both buttons
			// call handler.cancel, so a page with a certificate error is never loaded.
			AlertDialog.Builder builder = new AlertDialog.Builder(NFormViewerActivity.this);
			String message = "Certificate error.";
			switch (error.getPrimaryError()) {
				case SslError.SSL_IDMISMATCH:
					message = "Certificate ID is mismatched.";
					break;
				case SslError.SSL_NOTYETVALID:
					message = "Certificate is not yet valid.";
					break;
				case SslError.SSL_EXPIRED:
					message = "Certificate has expired.";
					break;
				case SslError.SSL_UNTRUSTED:
					message = "Certificate is untrusted.";
					break;
			}

			String url = "???";
			// Before Ice Cream Sandwich, SslError has no getUrl, so the log shows "???".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				url = error.getUrl();
			}
			addLog("error [%s] : %s", url, message);
			message += " The page is not loaded.";
			builder.setTitle("SSL Certificate Error").setMessage(message);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			builder.create().show();
		}

		/**
		 * Load errors are only written to the debug log; the page itself is left as the WebView
		 * shows it.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			addLog("error [%s] : %s", failingUrl, description);
		}
	}
}
