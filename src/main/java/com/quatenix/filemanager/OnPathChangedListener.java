package com.quatenix.filemanager;

/**
 * Told the new folder, ending in "/", whenever a DirectoryList moves to one.
 */
public interface OnPathChangedListener {
	void onChanged(String path);
}
