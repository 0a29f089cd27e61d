package com.quatenix.office.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's content root and reports when the soft keyboard shows or hides. The
 * keyboard counts as shown while the window's visible frame leaves more than a quarter of the root
 * view's height uncovered at the bottom.
 */
public class KeyboardStatusTracker implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface Listener {
		void keyboardStatusChanged(boolean show);
	}

	private final View rootView;
	private final Listener listener;
	private boolean showing = false;

	public KeyboardStatusTracker(Activity activity, Listener listener) {
		this.rootView = activity.findViewById(android.R.id.content);
		this.listener = listener;
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void stop() {
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

	/**
	 * Reports only changes, so a layout pass that leaves the keyboard as it was reports nothing.
	 */
	@Override
	public void onGlobalLayout() {
		Rect visible = new Rect();
		rootView.getWindowVisibleDisplayFrame(visible);
		int height = rootView.getRootView().getHeight();
		boolean show = height - visible.bottom > height / 4;
		if (show != showing) {
			showing = show;
			listener.keyboardStatusChanged(show);
		}
	}
}
