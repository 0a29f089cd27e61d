/*
 * Implements every GcsApi method as a no-op. Void methods do nothing, both boolean queries return
 * false, and both Intent-returning methods return null, so a caller using this object never gets
 * menu changes, show mode, cloud paths or event handling.
 */
package com.quatenix.office.gcs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.ViewGroup;

import com.quatenix.office.FileSaveDialog;
import com.quatenix.office.MainActivity;
import com.quatenix.office.appevent.AppEvent;

public class GcsApiEmptyImpl implements GcsApi {

    @Override
    public void initView(Activity activity) {

    }

    @Override
    public void preparePopupMenu(Activity activity, Menu bar) {

    }

    @Override
    public boolean menuItemClicked(Activity activity, int menuId, Object param) {
        return false;
    }


    @Override
    public void beginShowMode(Activity activity) {

    }

    @Override
    public boolean isShowMode() {
        return false;
    }

    @Override
    public void endShowMode(Activity activity, Runnable after) {

    }

    @Override
    public void updateSaveAsActivity(ViewGroup rootView) {

    }

    @Override
    public Intent showSelectPathActivity(final Intent intent) {
        // Callers get null here instead of an Intent to start, and likewise from
        // showCloudSelectPathActivity.
        return null;
    }

    @Override
    public Intent showCloudSelectPathActivity(FragmentActivity activity, String saveDirPath) {
        return null;
    }

    @Override
    public void save(final Intent intent, MainActivity mainActivity, int requestcode) {

    }

    @Override
    public void saveAs(final Intent intent, FileSaveDialog fdlg, int requestcode) {

    }

    @Override
    public void openCloudFile(Activity activity, Bundle recentInfo) {

    }

    @Override
    public void handleAppEvent(@NonNull AppEvent appEvent) {

    }
}
