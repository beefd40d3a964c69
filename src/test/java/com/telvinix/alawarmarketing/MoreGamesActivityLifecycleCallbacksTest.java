package com.telvinix.alawarmarketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telvinix.game.MainActivity;
import com.telvinix.host.Host;
import com.telvinix.tools.Wrappers;
import com.telvinix.integration.IntegrationApplication;
import com.welberex.marketing.moregames.MoreGamesActivity;
import com.welberex.marketing.server.GamesServer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesActivityLifecycleCallbacksTest {
	/**
	 * Pauses and resumes the game as if it had been away this long. The callbacks read the real
	 * System.currentTimeMillis (Robolectric's clock reaches only its own classes), so the pause time
	 * they noted is moved back instead.
	 */
	private static void awayFor(ActivityController<MainActivity> game, long millis) throws Exception {
		game.pause();
		WelberexMarketingWrapper wrapper = ((IntegrationApplication) RuntimeEnvironment.getApplication()).getTools()
				.getWrapperInstance(WelberexMarketingWrapper.class);
		Field callbacksField = WelberexMarketingWrapper.class.getDeclaredField("mLifecycleCallbacks");
		callbacksField.setAccessible(true);
		Object callbacks = callbacksField.get(wrapper);
		Field startTime = MoreGamesActivityLifecycleCallbacks.class.getDeclaredField("mStartTime");
		startTime.setAccessible(true);
		startTime.setLong(callbacks, startTime.getLong(callbacks) - millis);
		game.resume();
	}

	@Test
	public void resumingAfterMoreThanFiveMinutesAwayOpensMoreGames() throws Exception {
		GamesServer.start().reset();
		ActivityController<MainActivity> game = Wrappers.start();
		Activity activity = game.get();

		awayFor(game, 301 * 1000);
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MoreGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The list is loaded now, so a call would open More Games at once.
		awayFor(game, 290 * 1000);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
