package com.quatenix.office;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.quatenix.office.log.LoggingManager;
import com.quatenix.office.nhn.INClicks;
import com.quatenix.office.nhn.NHNService;
import com.quatenix.office.notice.NoticeManager;
import com.quatenix.office.persist.History;
import com.quatenix.office.persist.HistoryManager;
import com.quatenix.office.utils.ActionItemListener;
import com.quatenix.office.utils.CustomPopupMenu;
import com.quatenix.office.utils.KeyboardStatusTracker;
import com.quatenix.office.utils.Util;

import java.io.File;

/**
 * The editor. It opens the document given as data, or a new one made from the template named by
 * the "newDoc" extra ("word", "slide" or "cell"), in the document engine, shows its name above the
 * editing surface and records it in the recent list; an NDrive document under its ndrive:// uri,
 * with the opened file as its local copy. Its "more" menu opens program info and the customer
 * centre.
 */
public class MainActivity extends AppCompatActivity implements ActionItemListener {

    private NativeQuatenixOffice nativeQuatenixOffice;
    private EditableSurfaceView surfaceView;
    private KeyboardStatusTracker keyboardStatusTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Uri uri = getIntent().getData();
        String newDoc = getIntent().getStringExtra("newDoc");
        if (newDoc != null) {
            // A new document is a fresh copy of its type's template.
            uri = Uri.fromFile(new File(FileManager.templateFilePath(this, newDoc)));
            LoggingManager.onCreateDocument(newDoc);
        }

        // A file is kept as its plain path (History.setUri makes it a file:// uri again), so the
        // recent list still finds it when its name has characters that a uri escapes.
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        nativeQuatenixOffice = new NativeQuatenixOffice(path);
        NHNService.setDocumentName(History.getFileName(path));

        ((TextView) findViewById(R.id.document_name)).setText(History.getFileName(path));
        findViewById(R.id.action_show_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
        surfaceView = (EditableSurfaceView) findViewById(R.id.editable_surface_view);
        keyboardStatusTracker = new KeyboardStatusTracker(this, surfaceView);

        History history = new History();
        Uri ndriveUri = Util.getUriFromBundle(getIntent());
        if (ndriveUri != null) {
            history.setUri(ndriveUri.toString());
            history.setLocalUri(path);
            history.setAdditionalinfo(getIntent().getBundleExtra("additionalinfo"));
        } else {
            history.setUri(path);
        }
        history.setDateTime(System.currentTimeMillis());
        new HistoryManager(this).updateHistory(history);
    }

    @Override
    protected void onDestroy() {
        keyboardStatusTracker.stop();
        NHNService.clearDocumentName();
        super.onDestroy();
    }

    private void showMoreMenu() {
        View view = findViewById(R.id.action_show_more);
        CustomPopupMenu popupMenu = new CustomPopupMenu(this, view, R.attr.listPopupWindowStyle, R.menu.main_popup_menu);
        popupMenu.setListener(this);
        popupMenu.setBackgroundRes(R.drawable.bg_overflow_menu);
        popupMenu.show();
    }

    @Override
    public void onPreparePopupMenu(Menu menu) {
    }

    @Override
    public void onItemClicked(int itemId, Object item) {
        int docType = nativeQuatenixOffice.getDocumentType();
        switch (itemId) {
            case R.id.menu_program_info:
                NHNService.sendNClicks(docType, INClicks.A_38, INClicks.A_210, INClicks.A_396);
                Intent intent = new Intent(this, ProgramInfoActivity.class);
                intent.putExtra("docType", docType);
                startActivity(intent);
                break;
            case R.id.menu_customercenter:
                NHNService.sendNClicks(docType, INClicks.A_690, INClicks.A_691, INClicks.A_692);
                NoticeManager.startCustomerCenterActivity(this);
                break;
        }
    }

    /**
     * Hides the soft keyboard when it shows. Returns true when it hid it.
     */
    public boolean tryCloseKeyboard() {
        if (surfaceView.isKeyboardShowing()) {
            return surfaceView.hideKeyboard();
        }
        return false;
    }

    public NativeQuatenixOffice getNativeQuatenixOffice() {
        return nativeQuatenixOffice;
    }
}
