/*
 * Stand-in for the statistics library's client factory (com.nhncorp.nstatlog), whose server can't
 * be had: it makes the AceClient stand-in for an app id and a host.
 */
package com.nhncorp.nstatlog;

import android.content.Context;

import com.nhncorp.nstatlog.ace.AceClient;

public class StatLogClientFactory {

	private final Context context;
	private final String appId;

	public StatLogClientFactory(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	public AceClient createAceClient(String url) {
		return new AceClient(context.getApplicationContext(), appId, url);
	}
}
