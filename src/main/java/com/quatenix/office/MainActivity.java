package com.quatenix.office;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quatenix.office.log.LoggingManager;
import com.quatenix.office.persist.History;
import com.quatenix.office.persist.HistoryManager;
import com.quatenix.office.utils.KeyboardStatusTracker;

import java.io.File;

/**
 * The editor. It opens the document given as data, or a new one made from the template named by
 * the "newDoc" extra ("word", "slide" or "cell"), in the document engine, shows its name above the
 * editing surface and records it in the recent list.
 */
public class MainActivity extends AppCompatActivity {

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

        ((TextView) findViewById(R.id.document_name)).setText(History.getFileName(path));
        surfaceView = (EditableSurfaceView) findViewById(R.id.editable_surface_view);
        keyboardStatusTracker = new KeyboardStatusTracker(this, surfaceView);

        History history = new History();
        history.setUri(path);
        history.setDateTime(System.currentTimeMillis());
        new HistoryManager(this).updateHistory(history);
    }

    @Override
    protected void onDestroy() {
        keyboardStatusTracker.stop();
        super.onDestroy();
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
