package com.quatenix.office;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.quatenix.filemanager.IFileViewer;
import com.quatenix.filemanager.OnFileManagerActionListener;
import com.quatenix.office.log.LoggingManager;
import com.quatenix.office.nhn.NHNService;
import com.quatenix.office.persist.History;
import com.quatenix.office.utils.Util;

/**
 * Application entry point that opens files in MainActivity and reports file-manager actions to
 * NHNService.
 */
public class OfficeApplication extends Application implements IFileViewer, OnFileManagerActionListener
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Native static state is set up first, before the cell function DB and logging.
		NativeQuatenixOffice.initStatic(this);
		Util.initCellFunctionDB(this);

		LoggingManager.appInit(this);
		NHNService.initNELO(this);
	}

	@Override
	public void display(Activity activity, String path)
	{
		Intent intent = new Intent(activity, MainActivity.class);
		// The path is passed as a URI string from History, not as a raw file path.
		intent.setData(Uri.parse(History.getUriString(path)));

		activity.startActivity(intent);
	}

	@Override
	public void onTrimMemory(int level)
	{
		// Below Ice Cream Sandwich neither the superclass nor the logging sees trim events.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			super.onTrimMemory(level);
			LoggingManager.appTrimMemory(this, level);
		}
	}

	@Override
	public void previous(int docType)
	{
		// Each action sends docType with three fixed codes.
		NHNService.sendNClicks(docType, 122, 254, 434);
	}

	@Override
	public void parentFolder(int docType)
	{
		NHNService.sendNClicks(docType, 123, 255, 435);
	}

	@Override
	public void checkFolder(int docType)
	{
		NHNService.sendNClicks(docType, 124, 256, 436);
	}

	@Override
	public void selectFolder(int docType)
	{
		NHNService.sendNClicks(docType, 125, 257, 437);
	}

	@Override
	public void saveAsPhone(int docType)
	{
		NHNService.sendNClicks(docType, 126, 258, 438);
	}
}
