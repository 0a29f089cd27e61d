package com.quatenix.office.utils;

import android.view.Menu;

/**
 * Receives the items of a popup menu: once before it shows, and for each item clicked.
 */
public interface ActionItemListener {
	void onPreparePopupMenu(Menu menu);

	void onItemClicked(int itemId, Object item);
}
