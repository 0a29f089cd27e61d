package com.quatenix.office.nform;

import android.content.Context;
import android.content.Intent;

public class FormUtil {
	/**
	 * The intent that opens a new form: NFormViewerActivity with no data loads its NEW_FILE_PAGE.
	 * Null when no form server is configured.
	 */
	public static Intent createNewFormIntent(Context context) {
		if (NFormViewerActivity.getFormServerName() == null) {
			return null;
		}
		return new Intent(context, NFormViewerActivity.class);
	}
}
