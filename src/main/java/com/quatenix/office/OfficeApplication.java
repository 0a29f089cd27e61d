/*
 * Sets up process-wide services when the app starts and acts as the file manager's viewer and
 * action listener. onCreate initialises native statics, the cell-function database, logging and
 * NELO before any screen runs. display opens a chosen file in MainActivity, and each file-manager
 * callback only reports a click event to NHNService with the document type.
 */
package com.quatenix.office;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.quatenix.filemanager.IFileViewer;
import com.quatenix.filemanager.OnFileManagerActionListener;
import com.quatenix.office.log.LoggingManager;
import com.quatenix.office.nhn.INClicks;
import com.quatenix.office.nhn.NHNService;
import com.quatenix.office.persist.History;
import com.quatenix.office.utils.Util;

public class OfficeApplication extends Application implements IFileViewer, OnFileManagerActionListener
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Application.onCreate runs once per process before any activity is created, so every
		// screen can rely on these static setups.
		NativeQuatenixOffice.initStatic(this);
		Util.initCellFunctionDB(this);

		LoggingManager.appInit(this);
		NHNService.initNELO(this);
	}

	@Override
	public void display(Activity activity, String path)
	{
		Intent intent = new Intent(activity, MainActivity.class);
		// History.getUriString turns the plain file path into the URI string that MainActivity
		// receives as the intent data.
		intent.setData(Uri.parse(History.getUriString(path)));

		activity.startActivity(intent);
	}

	@Override
	public void onTrimMemory(int level)
	{
		// Below API level 14 both the super call and the memory-trim logging are skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			super.onTrimMemory(level);
			LoggingManager.appTrimMemory(this, level);
		}
	}

	@Override
	public void previous(int docType)
	{
		// Each callback passes the document type with three INClicks codes, and NHNService decides
		// which one is reported.
		NHNService.sendNClicks(docType, INClicks.A_164, INClicks.A_344, INClicks.A_574);
	}

	@Override
	public void parentFolder(int docType)
	{
		NHNService.sendNClicks(docType, INClicks.A_165, INClicks.A_345, INClicks.A_575);
	}

	@Override
	public void checkFolder(int docType)
	{
		NHNService.sendNClicks(docType, INClicks.A_166, INClicks.A_346, INClicks.A_576);
	}

	@Override
	public void selectFolder(int docType)
	{
		NHNService.sendNClicks(docType, INClicks.A_167, INClicks.A_347, INClicks.A_577);
	}

	@Override
	public void saveAsPhone(int docType)
	{
		NHNService.sendNClicks(docType, INClicks.A_168, INClicks.A_348, INClicks.A_578);
	}
}
