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

/**
 * Operations a build can supply. GcsApiEmptyImpl implements each one as a no-op that returns false
 * or null, so callers must accept a null Intent and a false result from any implementation.
 */
public interface GcsApi {

    /**
     * 메인 뷰 UI에 대해 업데이트를 수행한다.
     */
    void initView(Activity activity);

    /**
     * 팝업 메뉴를 추가하거나 삭제한다.
     */
    void preparePopupMenu(Activity activity, Menu menu);

    /**
     * 팝업 메뉴가 클릭된 경우 처리를 수행한다.
     */
    boolean menuItemClicked(Activity activity, int menuId, Object param);

    /**
     * 쇼 모드로 전환한다.
     */
    void beginShowMode(Activity activity);

    /**
     * 쇼 모드 상태를 리턴한다.
     */
    boolean isShowMode();

    /**
     * 뷰 모드로 전환한다.
     */
    void endShowMode(Activity activity, Runnable runnable);

    /**
     * Save As 화면의 UI 업데이트를 수행한다.
     */
    void updateSaveAsActivity(ViewGroup rootView);

    /**
     * 경로 선택 화면을 보여준다.
     */
    Intent showSelectPathActivity(final Intent intent);

    /**
     * May return null, as the empty implementation does, so check it before starting the Intent.
     */
    Intent showCloudSelectPathActivity(FragmentActivity activity, String saveDirPath);

    void save(final Intent intent, MainActivity mainActivity, int requestcode);

    void saveAs(final Intent intent, FileSaveDialog fdlg, int requestcode);

    void openCloudFile(Activity activity, Bundle recentInfo);

    /**
     * appEvent must not be null.
     */
    void handleAppEvent(@NonNull AppEvent appEvent);

}
