/*
 * Reloads the recent-document history and can delete one entry first, then hands the filtered list
 * to a LoadCallback. doInBackground builds a HistoryManager from the activity, deletes a History
 * passed as the only execute argument, then reads the stored entries and filters them.
 * HistoryAdapter uses that single-argument form for its delete button. onPostExecute passes the
 * result to the callback if one was given.
 */
package com.quatenix.office.history;

import android.app.Activity;

import com.quatenix.office.Logger;
import com.quatenix.office.osutils.AsyncTask2;
import com.quatenix.office.persist.History;
import com.quatenix.office.persist.HistoryManager;
import com.quatenix.office.utils.ConfigUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AsyncHistoryLoadTask extends AsyncTask2 {
    private Activity activity;
    private LoadCallback callback;

    public interface LoadCallback {
        void loadFinished(List<History> histories);
    }

    public AsyncHistoryLoadTask(Activity activity, LoadCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        HistoryManager historyManager = new HistoryManager(activity);

        // Exactly one argument means delete then reload. Zero or several arguments mean reload
        // only.
        if (objects != null && objects.length == 1) {
            // delete history
            History item = (History) objects[0];
            historyManager.deleteHistory(item);
        }

        List<History> loadedhistories = historyManager.getHistories(20);
        List<History> histories = new ArrayList<History>();

        for (History h : loadedhistories) {
            // Entries whose uri does not start with "ndrive" are checked against their local file;
            // a missing file removes the entry from storage as well as from the result. Entries
            // with an "ndrive" uri skip the check and are kept even when no local copy exists.
            if (!h.getUri().startsWith("ndrive") && !(new File(h.getLocalFilePath())).exists()) {
                historyManager.deleteHistory(h);
            } else {
                // Under isQuatenixAll, entries with isNdrive() set stay in storage but are left out
                // of the result.
                boolean ignoreNdrive = (ConfigUtil.isQuatenixAll()) && h.isNdrive();
                if (!ignoreNdrive) {
                    histories.add(h);
                }
            }
        }
        Logger.d("history size : %d", histories.size());
        return histories;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected void onPostExecute(Object o) {
        // doInBackground always returns an ArrayList, so this cast matches what it produced.
        List<History> histories = (List<History>) o;
        if (callback != null) {
            callback.loadFinished(histories);
        }
    }
}
