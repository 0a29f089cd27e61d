package com.quatenix.office.nform;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatenix.office.R;
import com.quatenix.office.utils.ActionItemListener;
import com.quatenix.office.utils.Util;

/**
 * The form viewer's action bar, root of layout actionbar_nform. Save-as mode 4 shows the close
 * button only, the other modes back and more; a read-only form gets no more button. Button clicks
 * reach the activity as ActionItemListener.onItemClicked(button id, null).
 */
public class NFormActionBarView extends LinearLayout implements View.OnClickListener {
	private int mode;
	private boolean readOnly;

	public NFormActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.action_show_more).setOnClickListener(this);
		updateButtons();
	}

	@Override
	public void onClick(View v) {
		// The action bar inflates this view with a themed wrapper of the activity.
		((ActionItemListener)Util.getActivity(getContext())).onItemClicked(v.getId(), null);
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateButtons();
	}

	public int getMode() {
		return mode;
	}

	public void setTitle(String title) {
		((TextView)findViewById(R.id.title)).setText(title);
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		updateButtons();
	}

	public void configurationChanged(Configuration newConfig) {
		// Nothing in this bar depends on the configuration.
	}

	private void updateButtons() {
		boolean saveAs = mode == 4;
		findViewById(R.id.menu_back).setVisibility(saveAs ? View.GONE : View.VISIBLE);
		findViewById(R.id.action_show_more).setVisibility(saveAs || readOnly ? View.GONE : View.VISIBLE);
		findViewById(R.id.close).setVisibility(saveAs ? View.VISIBLE : View.GONE);
	}
}
