/*
 * Tests the Facebook wrapper's share calls and page link. Each share opens FacebookActivity for a
 * result, the test presses a button there and returns the result, and the engine log shows success
 * or a failure code together with the request number. startWithSurface must run first so that the
 * game thread is running to take those callbacks.
 */
package com.telvinix.facebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.FacebookActivity;
import com.telvinix.game.MainActivity;
import com.telvinix.host.Host;
import com.telvinix.tools.Wrappers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {
	private MainActivity game;
	private FacebookWrapper facebook;

	private void startWithSurface() {
		game = Wrappers.start().get();
		facebook = Wrappers.get(FacebookWrapper.class);
		Host.surface(game, 800, 480);
	}

	/** Answers the share screen with its button (0 the text, 1 post, 2 cancel). */
	private Intent answer(int button) {
		// Builds the share screen from the intent the game started, presses the chosen child of
		// the first view under content, and returns the result.
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		Activity share = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
		((ViewGroup) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
		shadowOf(game).receiveResult(intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		return intent;
	}

	@Test
	public void sharedAppLinkReachesTheEngine() {
		startWithSurface();
		facebook.shareAppLink("Title", "Description", 7);
		Intent intent = answer(1);
		assertEquals(Uri.parse("https://play.google.com/store/search?q=com.telvinix.game"), intent.getParcelableExtra(FacebookActivity.EXTRA_URL));
		// Posting with button 1 reports success for request 7.
		Host.waitForEngine("onFacebookSuccessSharing request=7 id=");
		Wrappers.end();
	}

	@Test
	public void anotherShareInProgressAndCancelFail() {
		startWithSurface();
		facebook.shareAppLinkWithImage("Title", "Description", "https://img.example/a.png", 7);
		// A second share while the first is still open fails at once with error 2.
		facebook.shareAppLink("Title", "Description", 8);
		Host.waitForEngine("onFacebookFailSharing error=2 request=8 id=");
		// Cancelling the first share then reports error 1 for request 7.
		answer(2);
		Host.waitForEngine("onFacebookFailSharing error=1 request=7 id=");
		Wrappers.end();
	}

	@Test
	public void failedShareAndNoConnectionFail() {
		startWithSurface();
		// An ftp link, posted anyway, ends in error 3.
		facebook.shareCustomLinkWithImage("Title", "Description", "ftp://files.example/a", "https://img.example/a.png", 9);
		answer(1);
		Host.waitForEngine("onFacebookFailSharing error=3 request=9 id=");
		// With no active network, the next share fails with error 4 and no screen is answered.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		facebook.shareCustomLink("Title", "Description", "https://game.example/", 10);
		Host.waitForEngine("onFacebookFailSharing error=4 request=10 id=");
		Wrappers.end();
	}

	@Test
	public void openPageOpensTheConfiguredLink() {
		game = Wrappers.start().get();
		Wrappers.get(FacebookWrapper.class).openPage();
		// The page link is read from the configuration.
		assertEquals("https://www.facebook.com/telvinix.game", shadowOf(game).getNextStartedActivity().getDataString());
	}
}
