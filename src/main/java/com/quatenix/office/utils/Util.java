package com.quatenix.office.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.quatenix.office.FileManager;
import com.quatenix.office.Logger;
import com.quatenix.office.R;
import com.quatenix.office.cloud.NDrive;
import com.quatenix.office.persist.History;

import java.io.File;
import java.util.Locale;

/**
 * Helpers shared by the screens of the app.
 */
public class Util {
	private static final String CELL_FUNCTION_DB = "cellfunction.db";
	private static final String CONTENT_COPY_DIR = "contentcopy";

	/**
	 * Maps the language of the current locale; Chinese is zh_TW for Taiwan and zh_CN otherwise.
	 */
	public static Language getLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if ("ko".equals(language)) {
			return Language.ko_KR;
		} else if ("en".equals(language)) {
			return Language.en_US;
		} else if ("ja".equals(language)) {
			return Language.ja_JP;
		} else if ("zh".equals(language)) {
			return "TW".equals(locale.getCountry()) ? Language.zh_TW : Language.zh_CN;
		} else if ("de".equals(language)) {
			return Language.de_DE;
		}
		return Language.UNKNOWN;
	}

	/**
	 * Copies the cell-function database asset into the database folder unless it is already there.
	 */
	public static void initCellFunctionDB(Context context) {
		File dbFile = context.getDatabasePath(CELL_FUNCTION_DB);
		if (!dbFile.exists()) {
			dbFile.getParentFile().mkdirs();
			boolean result = FileManager.copyAssetFile(context.getAssets(), CELL_FUNCTION_DB, dbFile);
			Logger.d("copy cell function db : %s  (%b)", dbFile.getAbsolutePath(), result);
		}
	}

	/**
	 * The activity a context belongs to, found by unwrapping ContextWrappers; null when there is none.
	 */
	public static Activity getActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * Phones are screens whose smallest width is under 600dp.
	 */
	public static boolean isPhoneSize(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	public static Point getRealScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(size);
		return size;
	}

	/**
	 * Removes the content insets around the action bar's custom view, so it spans the whole bar.
	 */
	public static void setActionbarPadding0(AppCompatActivity activity) {
		View customView = activity.getSupportActionBar().getCustomView();
		ViewParent parent = customView.getParent();
		if (parent instanceof Toolbar) {
			((Toolbar) parent).setContentInsetsAbsolute(0, 0);
		}
	}

	public static void setTextViewText(View root, int viewId, int resId) {
		TextView textView = (TextView) root.findViewById(viewId);
		textView.setText(resId);
	}

	/**
	 * Turns off motion-event splitting in every view group of the content, so one touch stream
	 * never goes to two views at once.
	 */
	public static void disableMultiTouchViews(Activity activity) {
		disableMotionEventSplitting(activity.findViewById(android.R.id.content));
	}

	private static void disableMotionEventSplitting(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			group.setMotionEventSplittingEnabled(false);
			for (int i = 0; i < group.getChildCount(); i++) {
				disableMotionEventSplitting(group.getChildAt(i));
			}
		}
	}

	/**
	 * The folder where copies of content:// documents are kept. It is not created here.
	 */
	public static File getContentCopyDir(Context context) {
		return new File(context.getCacheDir(), CONTENT_COPY_DIR);
	}

	/**
	 * The document icon for a path or uri, by its extension in any case.
	 */
	public static int getIconFromFilePath(String path) {
		String lower = path.toLowerCase(Locale.US);
		String ext = lower.substring(lower.lastIndexOf('.') + 1);
		if (ext.equals("doc") || ext.equals("docx")) {
			return R.drawable.img_word;
		} else if (ext.equals("ppt") || ext.equals("pptx")) {
			return R.drawable.img_slide;
		} else if (ext.equals("xls") || ext.equals("xlsx")) {
			return R.drawable.img_cell;
		}
		return R.drawable.img_other;
	}

	/**
	 * Readable form of a bundle, such as "{href=/a.docx, resourceno=3}"; "null" for none.
	 */
	public static String fromBundle(Bundle bundle) {
		if (bundle == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("{");
		for (String key : bundle.keySet()) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(key).append('=').append(bundle.get(key));
		}
		return sb.append('}').toString();
	}

	public static void logIntent(Intent intent, String message) {
		Logger.d("%s : %s extras %s", message, intent, intent == null ? "null" : fromBundle(intent.getExtras()));
	}

	/**
	 * The ndrive:// uri of the document the intent's "additionalinfo" bundle names, by its "href",
	 * else its "subpath"; null when there is no bundle or neither key.
	 */
	public static Uri getUriFromBundle(Intent intent) {
		Bundle info = intent.getBundleExtra("additionalinfo");
		if (info == null) {
			return null;
		}
		Object path = info.get("href");
		if (path == null) {
			path = info.get("subpath");
		}
		return path == null ? null : Uri.parse("ndrive://" + path);
	}

	/**
	 * Asks the NDrive app for the local file of an ndrive:// history entry; the answer comes back
	 * to onActivityResult with requestCode.
	 */
	public static void requestNdriveFileInfo(Activity activity, History history, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(history.getUri()));
		if (history.getAdditionalinfo() != null) {
			intent.putExtra("additionalinfo", history.getAdditionalinfo());
		}
		NDrive.startNdriveOrMoveToInstallPage(activity, intent, requestCode);
	}

	/**
	 * Starts the installed app for a result, or its market page when it is not installed.
	 */
	public static void startActivityOrMoveToPlayStore(Activity activity, String packageName, int requestCode, int installRequestCode) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			activity.startActivityForResult(intent, installRequestCode);
		}
	}

	public static boolean isDodolKeyboard(Context context) {
		return getDefaultInputMethod(context).contains("dodol");
	}

	public static boolean isSamsungKeyboard(Context context) {
		return getDefaultInputMethod(context).startsWith("com.sec.android.inputmethod");
	}

	public static boolean isGoogleKoreanKeyboard(Context context) {
		return getDefaultInputMethod(context).startsWith("com.google.android.inputmethod.korean");
	}

	/**
	 * The id of the default input method, such as "com.example.ime/.Ime", in lower case; "" when
	 * none is set.
	 */
	private static String getDefaultInputMethod(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		return id == null ? "" : id.toLowerCase(Locale.US);
	}
}
