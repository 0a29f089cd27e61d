/*
 * Shows the program-info screen: current version, an update button, an all-apps button and a
 * license button under a custom action bar. onCreate builds the action bar and sends every button
 * click through one listener to processClick, which reports a click event and then acts.
 * Build-configuration checks in ConfigUtil decide which buttons show, and the QuatenixAll branch
 * runs last so it overrides the others. onResume refreshes the version text and registers with
 * NoticeManager so the text updates again when new notice data arrives. docType comes from the
 * launching intent and is attached to every click report.
 */
package com.quatenix.office;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatenix.office.nhn.INClicks;
import com.quatenix.office.nhn.NHNService;
import com.quatenix.office.notice.NoticeManager;
import com.quatenix.office.utils.ConfigUtil;
import com.quatenix.office.utils.ProgramInfoDetailsDialogFragment;
import com.quatenix.office.utils.Util;

public class ProgramInfoActivity extends AppCompatActivity
{
	/**
	 * Item id for the license entry in the QuatenixAll popup menu; it is only matched in that
	 * popup's listener.
	 */
	private static final int MENU_LICENSE = 1000;

	/**
	 * Read from the "docType" extra, defaulting to 0, and passed to every sendNClicks call and to
	 * LicenseActivity.
	 */
	private int docType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program_info);

		final ActionBar actionBar = getSupportActionBar();

		// getCustomView below returns the view inflated here, so the title and the left and right
		// buttons are looked up inside it.
		actionBar.setCustomView(R.layout.actionbar_popup);

		actionBar.setDisplayHomeAsUpEnabled(false);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		Util.setActionbarPadding0(this);
		ViewGroup customView = (ViewGroup) actionBar.getCustomView();

		TextView titleTextView = (TextView) customView.findViewById(R.id.actionbar_popup_title);

		titleTextView.setText(R.string.program_info_title);

		// One listener is shared by all buttons; processClick tells them apart by view id.
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				processClick(view.getId());
			}
		};

		Util.setTextViewText(customView, R.id.actionbar_popup_left, R.string.btn_prev);

		// Every id, including the two action-bar ones, is looked up with the activity's
		// findViewById; an id that resolves to null would make the setOnClickListener call throw.
		int[] buttonIdsToHandleClick =
			{ R.id.program_info_button_check_version, R.id.program_info_button_all_apps, R.id.program_info_button_license,
					R.id.actionbar_popup_left, R.id.actionbar_popup_right };

		for (int btnId : buttonIdsToHandleClick)
		{
			findViewById(btnId).setOnClickListener(onClickListener);
		}

		setVerticalSpace();
		ProgramInfoDetailsDialogFragment.setUpViewClick(findViewById(R.id.program_info_current_version));

		docType = getIntent().getIntExtra("docType", 0);

		// INVISIBLE keeps the hidden buttons' space in the layout, so the license button stays
		// where it was. Works builds hide only the all-apps button.
		if (ConfigUtil.isNCS())
		{
			findViewById(R.id.program_info_button_check_version).setVisibility(View.INVISIBLE);
			findViewById(R.id.program_info_button_all_apps).setVisibility(View.INVISIBLE);
		}
		else if (ConfigUtil.isWorks())
		{
			findViewById(R.id.program_info_button_all_apps).setVisibility(View.INVISIBLE);

			View licenseButton = findViewById(R.id.program_info_button_license);

			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) licenseButton.getLayoutParams();
			float density = getResources().getDisplayMetrics().density;
			// The 33 dp margin is converted to pixels and made negative to pull the license button
			// upward; at density 1.5, 33 × 1.5 = 49.5 truncates to 49, giving -49 px.
			param.topMargin = -(int) (33 * density);

			licenseButton.setLayoutParams(param);
		}


		if (ConfigUtil.isNaverOrWorksOrNCS() && !"works_office".isEmpty())
		{
			NoticeManager.onCreate(this);
		}

		// Unlike the branches above, GONE removes the buttons' space, and the license screen
		// becomes reachable only through the right action-bar icon's popup.
		if(ConfigUtil.isQuatenixAll())
		{
			findViewById(R.id.program_info_button_check_version).setVisibility(View.GONE);
			findViewById(R.id.program_info_button_all_apps).setVisibility(View.GONE);
			findViewById(R.id.program_info_button_license).setVisibility(View.GONE);

			View rightButton = customView.findViewById(R.id.actionbar_popup_right);

			// If the right button is not an ImageView, it keeps its layout defaults and no icon is
			// set.
			if (rightButton instanceof ImageView)
			{
				ImageView imgView = (ImageView) rightButton;
				imgView.setImageResource(R.drawable.actionbar_othermenu_icon);
				imgView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setVerticalSpace()
	{
		// Only larger screens change the weights; 0.2 above and 0.8 below shifts the content
		// toward the top, while phones keep the layout's own weights.
		if (!Util.isPhoneSize(this))
		{
			View topSpace = findViewById(R.id.top_space);

			LinearLayout.LayoutParams topSpaceLayoutParam = (LinearLayout.LayoutParams) topSpace.getLayoutParams();

			topSpaceLayoutParam.weight = 0.2f;

			topSpace.setLayoutParams(topSpaceLayoutParam);

			View bottomSpace = findViewById(R.id.bottom_space);

			LinearLayout.LayoutParams bottomSpaceLayoutParam = (LinearLayout.LayoutParams) bottomSpace.getLayoutParams();

			bottomSpaceLayoutParam.weight = 0.8f;

			bottomSpace.setLayoutParams(bottomSpaceLayoutParam);
		}
	}

	private void processClick(int id)
	{
		Intent intent;

		// Every branch except the right action-bar button reports a click event before acting.
		switch (id)
		{
			case R.id.actionbar_popup_left:

				NHNService.sendNClicks(docType, INClicks.A_707, INClicks.A_748, INClicks.A_726);
				// The left action-bar button, labelled btn_prev, closes the screen.
				finish();
				break;
			case R.id.actionbar_popup_right:

				// Does nothing unless isQuatenixAll.
				showPopupMenu();
				break;
			case R.id.program_info_button_check_version:

				NHNService.sendNClicks(docType, INClicks.A_708, INClicks.A_749, INClicks.A_727);

				Uri uri = Uri.parse("market://details?id=com.naver.android.works.office");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
				break;
			case R.id.program_info_button_all_apps:

				NHNService.sendNClicks(docType, INClicks.A_709, INClicks.A_750, INClicks.A_728);
				NoticeManager.startShowAllAppsActivity(this);
				break;
			case R.id.program_info_button_license:

				NHNService.sendNClicks(docType, INClicks.A_710, INClicks.A_751, INClicks.A_729);
				intent = new Intent(this, LicenseActivity.class);
				intent.putExtra("docType", docType);
				startActivity(intent);
				break;
		}
	}

	private void showPopupMenu()
	{
		// The build check is repeated here, so calling this from elsewhere on other builds does
		// nothing.
		if(ConfigUtil.isQuatenixAll())
		{
			View otherActionbarMenuView = getSupportActionBar().getCustomView().findViewById(R.id.actionbar_popup_right);

			PopupMenu popupMenu = new PopupMenu(this, otherActionbarMenuView);

			popupMenu.getMenu().add(Menu.NONE, MENU_LICENSE, Menu.NONE, R.string.program_info_license);

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					int id = item.getItemId();

					switch (id)
					{
						case MENU_LICENSE:

							Intent intent = new Intent(ProgramInfoActivity.this, LicenseActivity.class);

							startActivity(intent);
							break;
					}
					// Returning true marks any selected item as handled, including ids without a
					// case.
					return true;
				}
			});
			popupMenu.show();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so an update found while the screen was away shows as soon as it
		// returns.
		updateVersionText();

		if (ConfigUtil.isNaverOrWorksOrNCS() && !"works_office".isEmpty())
		{
			NoticeManager.NewNoticeListener newNoticeCountListener = new NoticeManager.NewNoticeListener()
			{
				@Override
				public void newNoticeCountReceived(Activity activity, int count)
				{
					// Refreshes the update button and version text whenever NoticeManager reports
					// a new notice count.
					updateVersionText();
				}
			};
			NoticeManager.onResume(this, newNoticeCountListener);
		}
	}

	private void updateVersionText()
	{
		TextView updateButton = (TextView) findViewById(R.id.program_info_button_check_version);
		String newVersion = NoticeManager.getLatestVersionName(this);

		// A null name means no newer version is known, so the button shows the no-update text and
		// is disabled; otherwise the name fills the program_info_update_now format and the button
		// is enabled.
		if (newVersion != null)
		{
			String text = String.format(getString(R.string.program_info_update_now), newVersion);

			updateButton.setText(text);
			updateButton.setEnabled(true);
		}
		else
		{
			updateButton.setText(R.string.program_info_no_update);
			updateButton.setEnabled(false);
		}

		TextView currVersionView = (TextView) findViewById(R.id.program_info_current_version);
		// The current version label comes from the fixed string passed to the program_info_version
		// format.
		String currVersion = String.format(getString(R.string.program_info_version), "1.1.8");
		currVersionView.setText(currVersion);
	}
}
