package com.quatenix.office;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatenix.office.cloud.NDrive;
import com.quatenix.office.history.AsyncHistoryLoadTask;
import com.quatenix.office.history.HistoryAdapter;
import com.quatenix.office.log.LoggingManager;
import com.quatenix.office.nform.FormUtil;
import com.quatenix.office.nhn.INClicks;
import com.quatenix.office.nhn.NHNClickLog;
import com.quatenix.office.nhn.NHNService;
import com.quatenix.office.notice.NoticeManager;
import com.quatenix.office.persist.History;
import com.quatenix.office.persist.HistoryManager;
import com.quatenix.office.utils.ConfigUtil;
import com.quatenix.office.utils.DocumentProviderUtil;
import com.quatenix.office.utils.Util;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class StartRecentActivity extends AppCompatActivity {

    private static final String NAVER_PACKAGE = "com.nhn.android.search";
    /**
     * Request codes passed to the launchers below; onActivityResult switches on them, so each must
     * stay distinct.
     */
    private static final int REQUEST_NDRIVE_FILE_INFO = 205;
    private static final int REQUEST_INSTALL_NDRIVE = 203;

    private static final int REQUEST_NDRIVE = 202;
    private static final int REQUEST_INSTALL_NAVER = 201;
    private static final int REQUEST_NAVER = 200;
    private static final int REQUEST_SELECT_LOCAL_FILE = 204;
    /**
     * Boolean intent extra; when true, onCreate opens the new-document menu as soon as the screen
     * appears.
     */
    public static final String DISPLAY_NEW_DOCUMENT = "displayNewDocument";


    /**
     * Result codes compared against resultCode in the REQUEST_NDRIVE_FILE_INFO branch of
     * onActivityResult.
     */
    private static final int NDRIVE_RESULT_FAIL = 10000;
    private static final int NDRIVE_RESULT_FAIL_FILE_NOT_FOUND = 10001;

    /**
     * Created on the first back press and then reused, so repeated presses re-show one toast
     * instead of stacking new ones.
     */
    private Toast backButtonToast = null;

    // back 버튼 연속 클릭 기능 최소 클릭 간격.
    private static final long BACK_BUTTON_PRESS_INTERVAL = 2500;

    // 마지막 백 버튼이 클릭한 시간
    private long lastBackClickTime = 0;

    /**
     * Both are created in onCreate and shared with every AsyncHistoryLoadTask, including the one
     * in onActivityResult that runs after a missing ndrive file.
     */
    private HistoryAdapter adapter;
    private AsyncHistoryLoadTask.LoadCallback callback;

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_recent);

        if (ConfigUtil.isNaverOrWorksOrNCS() && !"works_office".isEmpty()) {
            // 클릭 로그 초기화
            NHNClickLog.Lifecycle.onCreate(this);

            // Notice module start
            NoticeManager.onCreate(this);
        }

        // The same key ties setStartTime here to sendTiming at the end of onCreate, so the logged
        // time covers all of the setup in between.
        int key = LoggingManager.getTimeMeasurementKey();
        LoggingManager.setStartTime("home","screen", "open", key);

        initActionBar();

        // Runs when a history load finishes: it replaces the adapter's data, and hides the
        // separator under the header when the list is empty.
        callback = new AsyncHistoryLoadTask.LoadCallback() {
            @Override
            public void loadFinished(List<History> items) {
                adapter.setData(items);
                if(items.isEmpty())
                    findViewById(R.id.header_seperator).setVisibility(View.GONE);
                else
                    findViewById(R.id.header_seperator).setVisibility(View.VISIBLE);
            }
        };
        // Built after the callback because the constructor takes it; the callback's body reads
        // this field only later, when loading finishes.
        adapter = new HistoryAdapter(this, callback, true);

        ListView view = (ListView) findViewById(R.id.recent_file_list);
        view.setAdapter(adapter);

        View empty = findViewById(R.id.recent_file_empty);
        LinearLayout emptyLayout = (LinearLayout)findViewById(R.id.recent_file_empty_linearLayout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)emptyLayout.getLayoutParams();
        // Tablets in any orientation, and phones in portrait, centre the empty-list message;
        // phones in landscape pin it to the top, centred horizontally. onConfigurationChanged
        // repeats this rule.
        boolean isTablet = !Util.isPhoneSize(this);
        if (isTablet || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.gravity = Gravity.CENTER;
            emptyLayout.setLayoutParams(params);
        }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            emptyLayout.setLayoutParams(params);
        }
        // The ListView shows this view instead of rows whenever the adapter reports zero items.
        view.setEmptyView(empty);

        TextView text = (TextView) findViewById(R.id.select_file_from_ndrive);
        // Fills the format placeholder in start_menu_ndrive with the ndrive string.
        text.setText(String.format(getResources().getString(R.string.start_menu_ndrive), getResources().getString(R.string.ndrive)));

        text.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                NHNService.sendNClicks(INClicks.A_10);
                selectFileFromNdrive();
            }
        });


        findViewById(R.id.select_file_from_filemanager).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                NHNService.sendNClicks(INClicks.A_11);
                selectFileFromLocal();
            }
        });

        // 새문서 버튼
        findViewById(R.id.new_file_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NHNService.sendNClicks(INClicks.A_12);
                showNewFileMenu();
            }
        });

        // Every row tap goes through openFile, which handles both real history items and null
        // items.
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                openFile(position);
            }
        });

        // getIntent can return null, so the flag defaults to false unless the extra is present and
        // true.
        Intent startIntent = getIntent();
        boolean displayNewDocument = false;
        if(startIntent != null) {
            displayNewDocument = startIntent.getBooleanExtra(DISPLAY_NEW_DOCUMENT, false);
        }
        if(displayNewDocument) {
            // Posted to the list view with a 200 ms delay instead of being called directly, so the
            // dialog opens after onCreate has returned.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNewFileMenu();
                }
            }, 200);
        }

        Util.disableMultiTouchViews(this);

        // Runs on every creation of this screen, pruning old copies as soon as the app starts.
        clearContentStreamFiles();

        // Debug builds only: on emulator models starting with "sdk_phone", with a shortest screen
        // side of at most 480 px and a Japanese locale, the file-manager label is narrowed by 5%.
        if(ConfigUtil.isDebug()) {
            Point p = Util.getRealScreenSize(this);
            int minSize = Math.min(p.x, p.y);
            Locale locale = this.getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            boolean patch1 = minSize <= 480 && Build.MODEL != null && Build.MODEL.startsWith("sdk_phone") && "ja".equals(language);
            if (patch1) {
                int[] ids = new int[]{
                        R.id.select_file_from_filemanager
                };
                for (int id : ids) {
                    View v = findViewById(id);
                    if (v instanceof TextView) {
                        TextView tv = (TextView) v;
                        tv.setTextScaleX(tv.getTextScaleX() * 0.95f);
                    }
                }
            }
        }

        LoggingManager.sendTiming("home", "screen", "open", key);
    }

    /**
     * Replaces the standard action bar contents with actionbar_start and wires up its buttons and
     * title; it needs the support action bar to exist.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_start);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);

        View customView = actionBar.getCustomView();

        View naverButton = customView.findViewById(R.id.start_naver);
        TextView titleText = (TextView) customView.findViewById(R.id.actionbar_title);
        View titleImage = customView.findViewById(R.id.actionbar_title_image);
        // When isNaver is true, the button for the NAVER_PACKAGE app and an image title are shown;
        // otherwise that button is hidden and the text title is used.
        if(ConfigUtil.isNaver()) {
            naverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NHNService.sendNClicks(INClicks.A_4);
                    startNaverApp();
                }
            });
            naverButton.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            titleImage.setVisibility(View.VISIBLE);
        }else {
            naverButton.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            titleImage.setVisibility(View.GONE);
        }

        customView.findViewById(R.id.new_file_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NHNService.sendNClicks(INClicks.A_5);
                showNewFileMenu();
            }
        });

        // 제목의 첫 단어를 강조색으로 표시
        String screen_title = getResources().getString(R.string.start_screen_title);
        // The accent colour covers the characters before the first space, but only when that space
        // is at index 2 or later. For "Recent files", pos is 6, so "Recent" is coloured. With no
        // space, indexOf gives -1 and the plain string is used.
        int pos = screen_title.indexOf(' ');
        if(pos > 1) {
            int color = getResources().getColor(R.color.start_recent_title_accent);
            final SpannableString ss = new SpannableString(screen_title);
            ss.setSpan(new ForegroundColorSpan(color), 0, pos, 0);
            titleText.setText(ss);
        } else {
            titleText.setText(screen_title);
        }
        Util.setActionbarPadding0(this);
    }

    /**
     * Deletes regular files in the content-copy directory whose last modification is older than
     * five days; subdirectories are left alone, and a null listing (I/O error) is skipped.
     */
    private void clearContentStreamFiles() {
        File contentFileDir = Util.getContentCopyDir(this);
        if(contentFileDir.exists()) {
            File[] files = contentFileDir.listFiles();
            if(files != null) {

                // 5일 전
                long expiredTime =System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 5;
                // The cutoff 1000*60*60*24*5 is 432,000,000 ms, which fits in an int, so the
                // product is exact before it is widened and subtracted from the current time.
                for(File f : files) {
                    if(f.isFile()) {
                        long time = f.lastModified();
                        if(time < expiredTime) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart instead of onCreate re-reads history each time the screen becomes
        // visible again, for example after returning from the editor.
        loadHistory();
    }

    private void loadHistory() {
        // A new task is built on each call, because an AsyncTask instance can execute only once.
        new AsyncHistoryLoadTask(this, callback).execute();
    }

    private void startNaverApp() {
        Util.startActivityOrMoveToPlayStore(this, NAVER_PACKAGE, REQUEST_NAVER, REQUEST_INSTALL_NAVER);
    }

    /**
     * Non-null only while the new-document dialog is showing: it is set before show and cleared by
     * the dismiss listener, so reArrangeNewDocumentItems knows whether there is a dialog to re-lay
     * out.
     */
    private Dialog newDocumentDialog;

    @SuppressWarnings("deprecation")
    private void showNewFileMenu(){

        // A translucent theme with no title bar, so the activity stays visible behind the menu
        // items.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        dialog.setContentView(R.layout.new_documents);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                newDocumentDialog = null;
            }
        });

        // 새문서 메뉴 클릭 이벤트 리스너
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = null;
                boolean createForm = false;
                // Maps the tapped view to a document type or the form flag; the close button sets
                // neither, so after logging it only dismisses.
                switch(v.getId()) {
                    case R.id.start_new_document_word:
                        type = "word";
                        NHNService.sendNClicks(INClicks.A_14);
                        break;
                    case R.id.start_new_document_slide:
                        type = "slide";
                        NHNService.sendNClicks(INClicks.A_15);
                        break;
                    case R.id.start_new_document_cell:
                        type = "cell";
                        NHNService.sendNClicks(INClicks.A_16);
                        break;
                    case R.id.start_new_document_form:
                        createForm = true;
                        NHNService.sendNClicks(INClicks.A_17);
                        break;
                    case R.id.start_new_document_close_button:
                        NHNService.sendNClicks(INClicks.A_18);
                        break;
                }

                // The dialog is dismissed before any launch, which also clears newDocumentDialog
                // through the dismiss listener.
                if(newDocumentDialog != null)
                    newDocumentDialog.dismiss();

                // A blank word, slide or cell document goes to MainActivity with a "newDoc" extra;
                // a form uses whatever intent FormUtil builds, and nothing starts when that is
                // null.
                if (type != null) {
                    Intent i = new Intent(StartRecentActivity.this, MainActivity.class);
                    i.putExtra("newDoc", type);
                    i.putExtra("CALLEDFROMSYNAP", true);
                    startActivity(i);
                } else if(createForm) {
                    Intent i = FormUtil.createNewFormIntent(StartRecentActivity.this);
                    if (i != null) {
                        startActivity(i);
                    }
                }
            }
        };

        View text = dialog.findViewById(R.id.start_new_document_word);
        text.setOnClickListener(listener);
        text = dialog.findViewById(R.id.start_new_document_slide);
        text.setOnClickListener(listener);
        text = dialog.findViewById(R.id.start_new_document_cell);
        text.setOnClickListener(listener);
        text = dialog.findViewById(R.id.start_new_document_form);
        text.setOnClickListener(listener);
        text = dialog.findViewById(R.id.start_new_document_close_button);
        text.setOnClickListener(listener);
        // Stored before reArrangeNewDocumentItems runs, because that method does nothing while the
        // field is null.
        newDocumentDialog = dialog;
        reArrangeNewDocumentItems();
        dialog.show();
    }

    /**
     * Positions the cell and form items for the current orientation. It is called when the dialog
     * is built and again on each configuration change while the dialog is open.
     */
    private void reArrangeNewDocumentItems(){
        if(newDocumentDialog != null){
            int margin = getResources().getDimensionPixelSize(R.dimen.start_new_document_item_margin);
            View childView;
            RelativeLayout.LayoutParams childParams;
            int orientation = getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_PORTRAIT){
                childView = newDocumentDialog.findViewById(R.id.start_new_document_cell);
                childParams = (RelativeLayout.LayoutParams) childView.getLayoutParams();
                // addRule with an anchor of 0 removes that rule, so old RIGHT_OF and BELOW
                // constraints are cleared before the portrait ones are set.
                childParams.addRule(RelativeLayout.RIGHT_OF, 0);
                childParams.addRule(RelativeLayout.BELOW, 0);
                childParams.addRule(RelativeLayout.BELOW, R.id.start_new_document_word);
                childParams.topMargin = margin;
                childParams.leftMargin = 0;
                childView.setLayoutParams(childParams);

                childView = newDocumentDialog.findViewById(R.id.start_new_document_form);
                childParams = (RelativeLayout.LayoutParams) childView.getLayoutParams();
                childParams.addRule(RelativeLayout.BELOW, 0);
                childParams.addRule(RelativeLayout.BELOW, R.id.start_new_document_slide);
                childParams.topMargin = margin;
                childView.setLayoutParams(childParams);
            }else{
                // Landscape places the cell item to the right of the slide item with a left
                // margin, and removes the top margins that portrait added.
                childView = newDocumentDialog.findViewById(R.id.start_new_document_cell);
                childParams = (RelativeLayout.LayoutParams) childView.getLayoutParams();
                childParams.addRule(RelativeLayout.RIGHT_OF, 0);
                childParams.addRule(RelativeLayout.BELOW, 0);
                childParams.addRule(RelativeLayout.RIGHT_OF, R.id.start_new_document_slide);
                childParams.topMargin = 0;
                childParams.leftMargin = margin;
                childView.setLayoutParams(childParams);

                childView = newDocumentDialog.findViewById(R.id.start_new_document_form);
                childParams = (RelativeLayout.LayoutParams) childView.getLayoutParams();
                // Only BELOW is cleared for the form item and no new anchor is set; its other
                // rules come from the layout file.
                childParams.addRule(RelativeLayout.BELOW, 0);
                childParams.topMargin = 0;
                childView.setLayoutParams(childParams);
            }
        }
    }

    /**
     * Opens a VIEW intent on the URI from NDrive.createOpenUri;
     * NDrive.startNdriveOrMoveToInstallPage launches it with REQUEST_NDRIVE, and the chosen file
     * comes back in onActivityResult.
     */
    private void selectFileFromNdrive() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(NDrive.createOpenUri());

        Util.logIntent(intent, "list ndrive");
        NDrive.startNdriveOrMoveToInstallPage(this, intent, REQUEST_NDRIVE);
    }

    private void selectFileFromLocal() {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // For below of KITKAT
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            // For KITKAT and above
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, so filtering is left to the picker and the editor.
        intent.setType("*/*");
        try {
            startActivityForResult(intent, REQUEST_SELECT_LOCAL_FILE);
        } catch (Exception e) {
            Toast.makeText(this, "no file manager ...", Toast.LENGTH_SHORT).show();
        }
    }

    private void openFile(int position) {
        // A null item at the tapped position opens the new-document menu instead of a file.
        History item = (History) adapter.getItem(position);
        if(item == null) {
            NHNService.sendNClicks(INClicks.A_9);

            showNewFileMenu();
        } else {
            NHNService.sendNClicks(INClicks.A_7);

            String path = item.getUri();
            if(path.startsWith("ndrive://")) {
                SharedPreferences pref = this.getSharedPreferences("ndrivepath", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("ndrivepath", item.getUri());
                editor.commit();

                Util.requestNdriveFileInfo(this, item, REQUEST_NDRIVE_FILE_INFO);
            } else {
                // Any other stored URI is parsed and handed to the editor as its data.
                Intent i = new Intent(this, MainActivity.class);
                i.setData(Uri.parse(item.getUri()));
                i.putExtra("CALLEDFROMSYNAP", true);
                startActivity(i);
            }
        }
    }

    @Override
    protected void onPause(){
        // The click-log and logging pause hooks run only in configurations where
        // isNaverOrWorksOrNCS is true, matching the onCreate hooks.
        if (ConfigUtil.isNaverOrWorksOrNCS()) {
            NHNClickLog.Lifecycle.onPause(this);
            LoggingManager.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume, the notice module gets a listener that can start the notice viewer, and
        // click logging resumes.
        if (ConfigUtil.isNaverOrWorksOrNCS() && !"works_office".isEmpty()) {
            // Notice module onResume
            // 노티 표시 및 로그 전송
            NoticeManager.NewNoticeListener listener = NoticeManager.createNewNoticeViewerStarter(this);
            NoticeManager.onResume(this, listener);
            // 클릭 로그
            NHNClickLog.Lifecycle.onResume(this);
        }
    }


    @Override
    protected void onDestroy(){
        if (ConfigUtil.isNaverOrWorksOrNCS()) {
            NoticeManager.onDestroy(this);
            NHNClickLog.Lifecycle.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // This callback runs when a configuration change does not recreate the activity, so the
        // empty-view gravity rule from onCreate has to be applied again here.
        LinearLayout view = (LinearLayout)findViewById(R.id.recent_file_empty_linearLayout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        boolean isTablet = !Util.isPhoneSize(this);
        if (isTablet || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);
        }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            view.setLayoutParams(params);
        }

        // Keeps an open new-document dialog laid out for the new orientation; it does nothing when
        // no dialog is showing.
        reArrangeNewDocumentItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes not listed here are ignored. The REQUEST_NAVER and REQUEST_INSTALL_NAVER results
        // are only logged.
        switch(requestCode) {
            case REQUEST_NAVER:
                Logger.d("REQUEST_NAVER result : %d  %b", resultCode, (resultCode == RESULT_OK));
                break;
            case REQUEST_INSTALL_NAVER:
                Logger.d("REQUEST_INSTALL_NAVER result : %d  %b", resultCode, (resultCode == RESULT_OK));
                break;
            case REQUEST_INSTALL_NDRIVE:
                break;
            case REQUEST_NDRIVE:
                // Only a successful result that carries data opens the editor; a cancelled pick
                // does nothing.
                if(resultCode == RESULT_OK && data != null) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // Every extra from the picker result is passed on to the editor, and the
                    // "filepath" extra also becomes the file: data URI.
                    intent.putExtras(data.getExtras());
                    intent.putExtra("CALLEDFROMSYNAP", true);

                    String filePath = data.getStringExtra("filepath");

                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("file").authority("/");
                    String[] paths = filePath.split("\\/");
                    for(String path : paths) {
                        builder.appendPath(path);
                    }

                    Uri uri = builder.build();
                    Logger.d("selected file : [%s]", uri);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.fromFile(new File(filePath)));

                    Util.logIntent(intent, "open file 1");
                    startActivity(intent);
                }
                break;
            case REQUEST_NDRIVE_FILE_INFO:
                Logger.d("REQUEST_NDRIVE_FILE_INFO result code %d", resultCode);
                // On success, startEditor opens the file. If the file was not found, the saved
                // ndrive path is looked up in history, and when that entry exists it is deleted and
                // the list reloaded.
                if(resultCode == RESULT_OK) {
                    startEditor(data);
                } else if(resultCode == NDRIVE_RESULT_FAIL_FILE_NOT_FOUND) {
                    Logger.d("ndrive file does not exists");
                    Util.logIntent(data, "not exists");
                    // This is the URI that openFile stored just before requesting file info, so it
                    // refers to the entry the user tapped.
                    SharedPreferences pref = this.getSharedPreferences("ndrivepath", Context.MODE_PRIVATE);
                    String path = pref.getString("ndrivepath", null);
                    if(path != null) {
                        HistoryManager manager = new HistoryManager(this);
                        History item = manager.getHistory(path);
                        if(item != null) {
                            new AsyncHistoryLoadTask(this, callback).execute(item);
                        }
                    }
                } else if(resultCode == NDRIVE_RESULT_FAIL) {
                    Logger.d("ndrive file error");
                    Util.logIntent(data, "file error");
                }
                break;
            case REQUEST_SELECT_LOCAL_FILE:
                // The picker's content URI is turned into a file path by getFileUri; when no path
                // can be resolved, nothing is opened.
                if (resultCode == RESULT_OK) {
                    Logger.d("selected file : %s", data.getData());
                    Uri fileUri = getFileUri(data);
                    if (fileUri != null) {
                        Intent editorStarter = new Intent(this, MainActivity.class);
                        editorStarter.setData(fileUri);
                        editorStarter.setAction(Intent.ACTION_VIEW);
                        editorStarter.putExtra("CALLEDFROMSYNAP", true);
                        startActivity(editorStarter);
                    }
                }
                break;
        }
    }

    /**
     * Returns a file: URI for the picked content only when DocumentProviderUtil can resolve a
     * filesystem path; a null intent, a null URI or an unresolved path all give null.
     */
    private Uri getFileUri(Intent data) {
        Uri result = null;
        if(data != null) {
            String path = null;
            Uri uri = data.getData();
            if(uri != null) {
                path = DocumentProviderUtil.getPath(this, uri);
                if( path != null ){
                    result = Uri.fromFile(new File(path));
                }
            }
        }
        return result;
    }

    /**
     * Opens the editor for a successful file-info result: "filepath" becomes the file: data URI
     * when present, and all result extras are forwarded.
     */
    private void startEditor(Intent data) {
        if(data == null) return;

        Bundle bundle = data.getExtras();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        String path = bundle.getString("filepath");
        if(path != null) {
            intent.setData(Uri.fromFile(new File(path)));
        }
        // Extras are copied after the data is set; setting "CALLEDFROMSYNAP" afterwards means it
        // overrides any value with that key from the result.
        intent.putExtras(bundle);
        intent.putExtra("CALLEDFROMSYNAP", true);
        Util.logIntent(intent, "open file 2");
        startActivity(intent);
    }

    /**
     * The first press shows the toast and records its time; a second press within 2500 ms calls
     * finish. Example: presses at t=10000 and t=11000 give 0+2500 <= 10000 (toast), then 12500 <=
     * 11000 is false, so the activity finishes. A press at t=13000 instead would show the toast
     * again.
     */
    @Override
    public void onBackPressed() {
        // 이전 백 버튼 클릭된 시간과 비교.
        long currentTime = System.currentTimeMillis();

        // 연속 클릭으로 인정될 최대 시간이 지났는지 확인.
        if(lastBackClickTime + BACK_BUTTON_PRESS_INTERVAL <= currentTime) {
            // 마지막 클릭 시간 갱신.
            lastBackClickTime = currentTime;

            // 앱 종료하지 말라고 토스트를 보여주자.
            if( backButtonToast == null ) {
                backButtonToast = Toast.makeText(this, R.string.start_backbutton_press, Toast.LENGTH_SHORT);
            }
            // A toast that is still on screen is shown again instead of a new one being queued.
            backButtonToast.show();
        }
        else {
            // 앱 종료.
            finish();
        }
    }
}
