/*
 * Stand-in for the notice library's archive screen (com.nhn.android.navernotice): lists the
 * notices saved in the app's SharedPreferences (see NaverNoticeManager) and, once shown, marks
 * them all seen.
 */
package com.nhn.android.navernotice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quatenix.office.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class NaverNoticeArchiveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.notice_archive_title);

		SharedPreferences pref = NaverNoticeManager.getPreferences(this);
		Set<String> notices = new TreeSet<String>(pref.getStringSet(NaverNoticeManager.KEY_NOTICES, Collections.<String>emptySet()));

		FrameLayout root = new FrameLayout(this);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>(notices)));
		TextView empty = new TextView(this);
		empty.setText(R.string.notice_archive_empty);
		root.addView(list);
		root.addView(empty);
		list.setEmptyView(empty);
		setContentView(root);

		pref.edit().putStringSet(NaverNoticeManager.KEY_SEEN_NOTICES, notices).apply();
	}
}
