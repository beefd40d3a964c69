/*
 * Stand-in for the Facebook SDK (a social sign-in service, served only as AARs with resources):
 * only the members the game calls. Sharing runs through FacebookActivity, a plain share screen.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context sContext;

	public static void sdkInitialize(Context context) {
		sContext = context.getApplicationContext();
	}
}
