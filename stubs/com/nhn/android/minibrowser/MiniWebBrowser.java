/*
 * Stand-in for the notice library's mini browser (com.nhn.android.minibrowser): shows the
 * intent's URL in a WebView and follows links in it.
 */
package com.nhn.android.minibrowser;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MiniWebBrowser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getData().toString());
	}
}
