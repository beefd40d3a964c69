/*
 * Covers the terms-and-privacy consent screen that the game starts for a result at launch.
 * Agreeing stores a flag in the TermsPrivacyAgreed preferences and the chain moves on to the ads
 * terms screen, backing out finishes the game, and a stored flag skips the screen. Each test
 * builds the consent activity from the intent the game launched and passes its result back through
 * receiveResult.
 */
package com.telvinix.alawarterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinix.appodeal.AppodealTermsActivity;
import com.telvinix.game.MainActivity;
import com.telvinix.host.Host;
import com.telvinix.wrappers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermsPrivacyWrapperTest {
	private static String nextScreen(Activity game) {
		// Consumes the next started-for-result intent and gives the class of its target.
		return shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName();
	}

	@Test
	public void agreeingStoresTheFlagAndGoesOnToTheNextModule() {
		MainActivity game = Host.launch().get();
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		Activity terms = Robolectric.buildActivity(TermsPrivacyAgreeActivity.class, intent).setup().get();
		TextView message = terms.findViewById(R.id.tpa_message);
		// LinkMovementMethod is what lets a tap reach the message's URL span.
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0].onClick(message);
		assertEquals("https://terms.example/terms", shadowOf(terms).getNextStartedActivity().getDataString());

		((ViewGroup) message.getParent()).getChildAt(1).performClick();
		// Robolectric does not deliver activity results by itself, so the consent screen's code
		// and data are handed to the game here.
		shadowOf(game).receiveResult(intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		assertTrue(game.getSharedPreferences("TermsPrivacyAgreed", 0).getBoolean("TermsPrivacyAgreed", false));
		assertEquals(AppodealTermsActivity.class.getName(), nextScreen(game));
	}

	@Test
	public void backWithoutAgreeingFinishesTheGame() {
		MainActivity game = Host.launch().get();
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		Activity terms = Robolectric.buildActivity(TermsPrivacyAgreeActivity.class, intent).setup().get();
		// Leaving without agreeing must end the game once that result comes back.
		terms.onBackPressed();
		shadowOf(game).receiveResult(intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		assertTrue(game.isFinishing());
	}

	@Test
	public void laterStartsSkipTheScreen() {
		// commit writes at once, so the flag is in place before launch reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("TermsPrivacyAgreed", 0).edit().putBoolean("TermsPrivacyAgreed", true).commit();
		assertEquals(AppodealTermsActivity.class.getName(), nextScreen(Host.launch().get()));
	}
}
