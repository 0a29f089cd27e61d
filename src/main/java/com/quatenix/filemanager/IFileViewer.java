package com.quatenix.filemanager;

import android.app.Activity;

/**
 * Opens a file that the file manager picked.
 */
public interface IFileViewer {
	void display(Activity activity, String path);
}
