/*
 * Tests the ads wrapper. Its own consent screen stores the answers under appodeal_terms and only
 * then lets Flurry start. Rewarded video results reach the engine log, and the ads service shows a
 * banner at the configured place and an interstitial. Tests get past the first terms screen either
 * by pre-setting its flag or through Wrappers.start.
 */
package com.telvinix.appodeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvinix.game.MainActivity;
import com.telvinix.host.Host;
import com.telvinix.tools.Wrappers;
import com.telvinix.wrappers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppodealWrapperTest {
	/**
	 * Flurry counts as started once a message beginning with "init " is logged under its tag.
	 */
	private static boolean flurryInited() {
		return ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(item -> item.msg.startsWith("init "));
	}

	/** The banner the ads service put over the game, or null. */
	static View banner(Activity game) {
		// Scans only the direct children of the content frame and returns the first TextView whose
		// text is "Ad".
		ViewGroup content = game.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); ++i) {
			View child = content.getChildAt(i);
			if (child instanceof TextView && "Ad".contentEquals(((TextView) child).getText())) {
				return child;
			}
		}
		return null;
	}

	@Test
	public void termsAnswerIsStoredAndTheChainGoesOn() {
		// With the first consent already given, the game's first started-for-result screen is the
		// ads terms screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("TermsPrivacyAgreed", 0).edit().putBoolean("TermsPrivacyAgreed", true).commit();
		MainActivity game = Host.launch().get();
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		Activity terms = Robolectric.buildActivity(AppodealTermsActivity.class, intent).setup().get();
		View description = terms.findViewById(R.id.ad_terms_privacy_description);
		assertFalse(flurryInited());

		((ViewGroup) description.getParent()).getChildAt(2).performClick();
		shadowOf(game).receiveResult(intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		SharedPreferences prefs = game.getSharedPreferences("appodeal_terms", 0);
		assertTrue(prefs.getBoolean("appodeal_confirmed", false));
		// The default here is true, so false proves that the answer was written.
		assertFalse(prefs.getBoolean("appodeal_personalize", true));
		assertTrue(flurryInited());
	}

	@Test
	public void rewardedVideoReachesTheEngine() {
		MainActivity game = Wrappers.start().get();
		AppodealWrapper appodeal = Wrappers.get(AppodealWrapper.class);
		Host.surface(game, 800, 480);
		Host.waitFor(appodeal::isRewardedVideoAvailable);
		// Two shows in a row yield one result 2 and one result 0 in the engine log.
		appodeal.showRewardedVideo();
		appodeal.showRewardedVideo();
		Host.waitForEngine("showRewardedVideoResult source= result=2");
		Host.waitForEngine("showRewardedVideoResult source= result=0");
		Host.waitFor(appodeal::isRewardedVideoAvailable);
		appodeal.showRewardedVideo();
		// After a third show, result 0 has been logged twice and result 1 never.
		Host.waitFor(() -> results("0") == 2);
		assertEquals(0, results("1"));
		Wrappers.end();
	}

	private static long results(String result) {
		// Counts exact message matches, so results with other codes are not counted.
		return ShadowLog.getLogsForTag(Host.ENGINE).stream().filter(item -> item.msg.equals("showRewardedVideoResult source= result=" + result)).count();
	}

	@Test
	public void bannerShowsAtTheConfiguredPlaceAndHides() {
		MainActivity game = Wrappers.start().get();
		AppodealWrapper appodeal = Wrappers.get(AppodealWrapper.class);
		Host.waitFor(appodeal::isBannerAvailable);
		appodeal.showBanner();
		// The banner is placed at the bottom of the content frame.
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner(game).getLayoutParams()).gravity);
		appodeal.hideBanner();
		assertNull(banner(game));

		assertTrue(appodeal.isInterstitialAdAvailable());
		appodeal.showInterstitial();
		// Showing an interstitial uses it up.
		assertFalse(appodeal.isInterstitialAdAvailable());
	}
}
