package com.quatenix.office.osutils;

import android.os.AsyncTask;

/**
 * The app's AsyncTask; the platform's does the work.
 */
public abstract class AsyncTask2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
