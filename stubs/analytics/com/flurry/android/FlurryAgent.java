// Stand-in for the analytics SDK's FlurryAgent (not rebuilt): it only counts the open analytics
// sessions and keeps the user id, so the app's screens run without the real service.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	public static int openSessions = 0;
	public static String userId;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) openSessions--;
	}

	public static void setUserId(String id) {
		userId = id;
	}
}
