package com.quatenix.filemanager;

/**
 * Actions of the file manager's save-as screen, each for the document type being saved (1 word,
 * 2 slide, 3 cell).
 */
public interface OnFileManagerActionListener {
	void previous(int docType);

	void parentFolder(int docType);

	void checkFolder(int docType);

	void selectFolder(int docType);

	void saveAsPhone(int docType);
}
