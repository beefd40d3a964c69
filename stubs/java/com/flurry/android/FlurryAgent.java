/*
 * Stand-in for the Flurry analytics SDK (not served here): only the members the game calls. It
 * keeps the session open between onStartSession and onEndSession and records each event it is
 * sent, logging it under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private static String sApiKey;
	private static boolean sLogEnabled;
	private static boolean sSessionActive;
	private static final List<String> sEvents = new ArrayList<String>();

	public static void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		sApiKey = apiKey;
		Log.i(TAG, "init " + apiKey);
	}

	public static void onStartSession(Context context) {
		sSessionActive = true;
		Log.i(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		sSessionActive = false;
		Log.i(TAG, "session ended");
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		String event = eventId + (parameters != null ? " " + parameters : "");
		sEvents.add(event);
		Log.i(TAG, "event " + event + (sSessionActive ? "" : " (no session)"));
	}
}
