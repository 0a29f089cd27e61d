/*
 * Stand-in for the statistics library's holder of the app's client (com.nhncorp.nstatlog.ace).
 */
package com.nhncorp.nstatlog.ace;

public class Ace {

	private static volatile AceClient client = null;

	public static void init(AceClient aceClient) {
		client = aceClient;
	}

	/**
	 * Null until init.
	 */
	public static AceClient client() {
		return client;
	}
}
