/*
 * Shows a dialog listing the app name and fixed build fields, plus native renderer and data-model
 * versions when ConfigUtil.isDebug() is true. setInfo fills each listed row by layout id, making
 * it visible and writing a title and value into its android.R.id.title and android.R.id.text1
 * children; rows not listed keep their layout visibility. setUpViewClick gives a view a click
 * counter that opens the dialog through show() after rapid repeated clicks.
 */
package com.quatenix.office.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.quatenix.office.NativeQuatenixOffice;
import com.quatenix.office.R;

import java.util.ArrayList;
import java.util.List;

public class ProgramInfoDetailsDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.AppThemeDialog);
		dialog.setContentView(R.layout.program_info_details);
    	View root = dialog.findViewById(R.id.program_info_details_root);

    	setInfo(root);
        
        root.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * Every Item's viewId must exist in the dialog layout, since setItem uses the found view
	 * directly.
	 */
	private void setInfo(View root) {
		TextView appname = (TextView) root.findViewById(R.id.program_info_details_appname);
		appname.setText(getResources().getString(R.string.app_name));
		
		List<Item> list = new ArrayList<Item>();
        list.add(new Item(R.id.program_info_details_versioncode, "Version Code", "118"));
        list.add(new Item(R.id.program_info_details_versionname, "Version Name", "1.1.8"));
        list.add(new Item(R.id.program_info_details_version_ext, "Version Ext", "_160905_02"));
        list.add(new Item(R.id.program_info_details_buildtype, "Build Type", "works , release"));
        list.add(new Item(R.id.program_info_details_builddate, "Build Date", "2016-09-05 09:18"));

		// The three native values are fetched only in this case.
		if (ConfigUtil.isDebug()) {
            list.add(new Item(R.id.program_info_details_renderversion, "Render Version", NativeQuatenixOffice.getRenderVersion()));
            list.add(new Item(R.id.program_info_details_renderdatetime, "Render Date", NativeQuatenixOffice.getRenderBuildDate()));
            list.add(new Item(R.id.program_info_details_modelversion, "Model Version", NativeQuatenixOffice.getDataModelVersion()));
        }

        for (Item item : list) {
            setItem(root, item.viewId, item.title, item.value);
        }
	}
	
	private void setItem(View root, int id, String title, String text) {
		View view = root.findViewById(id);
		view.setVisibility(View.VISIBLE);
		TextView titleView = (TextView) view.findViewById(android.R.id.title);
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		titleView.setText(title);
		textView.setText(text);
	}
	
	/**
	 * Each call installs a new listener, so every view keeps its own click count.
	 */
	public static void setUpViewClick(View view) {
		view.setOnClickListener(new ClickListener());
	}
	
	/**
	 * Adds the dialog through the support fragment manager under the tag "ProgramInfoDetails".
	 */
	public static void show(FragmentActivity activity) {
		ProgramInfoDetailsDialogFragment info = new ProgramInfoDetailsDialogFragment();
		info.show(activity.getSupportFragmentManager(), "ProgramInfoDetails");
	}
	
	// Opens the details dialog after seven clicks, each within 500 ms of the previous one
	private static class ClickListener implements View.OnClickListener {
		/**
		 * Example: clicks at 0, 300 and 600 ms count 1, 2 and 3; a click at 1200 ms comes 600 ms
		 * later and resets the count to 1.
		 */
		private int count = 0;
		private long lastTime = 0;

		@Override
		public void onClick(View v) {
			long time = System.currentTimeMillis();
			if (time - lastTime > 500) {
				count = 1;
			} else {
				count += 1;
			}
			if (count >= 7) {
				Activity activity = Util.getActivity(v.getContext());
				if (activity instanceof FragmentActivity) {
	                show((FragmentActivity) activity);
	            }
				// Reset even when the context is not a FragmentActivity, so seven more fast clicks
				// are needed before the next attempt.
				count = 0;
			}
			
			lastTime = time;
		}
	}
    /**
     * Holder pairing a layout row id with the title and value written into that row.
     */
    static class Item {
        int viewId;
        String title;
        String value;

        Item(int viewId, String title, String value) {
            this.viewId = viewId;
            this.title = title;
            this.value = value;
        }
    }
}
