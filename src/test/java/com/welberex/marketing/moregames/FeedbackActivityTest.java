/*
 * Checks the feedback screen end to end. The marketing wrapper's showFeedback starts
 * FeedbackActivity, which the test builds from that intent and lays out, then submits once empty,
 * when it must stay open, and once with text, when it must finish. The local GamesServer records
 * the query of the post, which is matched against device fields and the typed text.
 */
package com.welberex.marketing.moregames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvinix.alawarmarketing.WelberexMarketingWrapper;
import com.telvinix.host.Host;
import com.telvinix.tools.Wrappers;
import com.telvinix.integration.IntegrationApplication;
import com.welberex.marketing.R;
import com.welberex.marketing.server.GamesServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
	@Test
	public void submittedTextIsSentWithTheDeviceAndTheScreenCloses() {
		Context app = RuntimeEnvironment.getApplication();
		// start() reuses one server per JVM, so reset drops feedback recorded by earlier tests and
		// size() below counts only this submit.
		GamesServer server = GamesServer.start().reset();
		Activity game = Wrappers.start().get();
		((IntegrationApplication) app).getTools().getWrapperInstance(WelberexMarketingWrapper.class).showFeedback();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
		Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		assertTrue(((TextView) feedback.findViewById(R.id.feedback_2)).getText().toString()
				.contains(app.getPackageManager().getApplicationLabel(app.getApplicationInfo())));

		// Idling runs the pending layout pass, so the views have the sizes compared next; for
		// example, a header 300 wide must be 100 high.
		shadowOf(Looper.getMainLooper()).idle();
		View header = feedback.findViewById(R.id.imageView2);
		assertEquals(header.getWidth() / 3, header.getHeight());
		assertEquals(feedback.findViewById(R.id.feedback_layout).getWidth() / 2, feedback.findViewById(R.id.submit_button).getWidth());

		feedback.findViewById(R.id.submit_button).performClick();
		// Empty text sends nothing, so the screen stays open.
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.editText)).setText("Levels 3 & 4: 100% fun");
		feedback.findViewById(R.id.submit_button).performClick();
		// Runs the main looper until the screen finishes, for at most five seconds.
		Host.waitFor(feedback::isFinishing);
		assertEquals(1, server.feedback().size());
		Map<String, String> sent = server.feedback().get(0);
		assertEquals(Build.BRAND, sent.get("brand"));
		// This field carries the package name, not Build.FINGERPRINT.
		assertEquals("com.telvinix.game", sent.get("fingerprint"));
		assertEquals(Build.MODEL, sent.get("model"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), sent.get("sdk_int"));
		// Built from the secure ANDROID_ID and Build.SERIAL, joined by an underscore.
		assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) + "_" + Build.SERIAL, sent.get("device_uuid"));
		assertEquals("versionName: 1.0 | versionCode: 1", sent.get("extra"));
		assertEquals("Levels 3 & 4: 100% fun", sent.get("feedback"));
	}
}
