package com.quatenix.filemanager;

/**
 * Told when an entry of a DirectoryList is picked: a path and the entry's name.
 */
public interface OnFileSelectedListener {
	void onSelected(String path, String fileName);
}
