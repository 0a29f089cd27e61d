package com.quatenix.office;

import android.app.Activity;

/**
 * The save-as screen. Only GcsApi names it, as a parameter type.
 */
public class FileSaveDialog extends Activity {
}
