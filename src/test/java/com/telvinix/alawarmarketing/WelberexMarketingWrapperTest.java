/*
 * Drives the marketing wrapper inside a started game against a local games server. It checks that
 * showMoreApps shows a waiting view until the game list arrives and then opens More Games, whose
 * rows, banners and store links are checked. After a failed load, it checks that each call asks
 * for the list again. launch must run before wrapper is used, because it reads the instance the
 * running game registered with the application's tools.
 */
package com.telvinix.alawarmarketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvinix.diag.Log;
import com.telvinix.game.MainActivity;
import com.telvinix.host.Host;
import com.telvinix.tools.Wrappers;
import com.telvinix.integration.IntegrationApplication;
import com.welberex.marketing.R;
import com.welberex.marketing.moregames.MoreGamesActivity;
import com.welberex.marketing.server.GamesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WelberexMarketingWrapperTest {
	private Activity game;
	private WelberexMarketingWrapper wrapper;

	@Before
	public void startServer() {
		// Starts the shared games server and resets it, so a hold, stop or custom list from an
		// earlier test does not carry over.
		GamesServer.start().reset();
	}

	@After
	public void quiet() {
		// Turns logging back down after the failed-load test raised it to ERROR to catch the
		// wrapper's messages.
		Log.setLogLevel(Log.ASSERT);
	}

	private void launch() {
		game = Wrappers.start().get();
		wrapper = ((IntegrationApplication) RuntimeEnvironment.getApplication()).getTools().getWrapperInstance(WelberexMarketingWrapper.class);
	}

	private Intent waitForMoreGames() {
		// Waits until some activity has been started, consumes it and checks that it is More
		// Games; the intent is returned so the screen can be built from it.
		Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private boolean errorLogged(String start) {
		// Matches by message prefix among everything logged under the wrapper's tag.
		return ShadowLog.getLogsForTag("WelberexMarketingWrapper").stream().anyMatch(item -> item.msg.startsWith(start));
	}

	@Test
	public void showMoreAppsWaitsForTheListThenOpensMoreGamesWithGamesAndBanners() {
		// Holding the server keeps the list from arriving, so showMoreApps has to wait.
		GamesServer.start().hold();
		launch();
		ViewGroup view = (ViewGroup) ((MainActivity) game).getView();
		int children = view.getChildCount();
		wrapper.showMoreApps();
		// While the list is pending, one extra child, the waiting view, sits on the game view.
		assertEquals(children + 1, view.getChildCount());
		GamesServer.start().release();
		Intent intent = waitForMoreGames();
		// Once the list has arrived and More Games has opened, the waiting view is gone again.
		assertEquals(children, view.getChildCount());

		// Loaded: it opens at once.
		wrapper.showMoreApps();
		assertEquals(MoreGamesActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// Sets a landscape screen size before the More Games screen is built from the intent.
		RuntimeEnvironment.setQualifiers("w800dp-h480dp");
		Activity moreGames = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
		// Runs whatever setup posted to the main looper before the views are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Game", ((TextView) moreGames.findViewById(R.id.running_game_name)).getText().toString());
		ViewGroup rows = (ViewGroup) moreGames.findViewById(R.id.more_games_rows);
		assertEquals(3, rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); ++i) {
			View image = rows.getChildAt(i).findViewById(R.id.image);
			// Every row must be laid out with height and show its image on screen.
			assertTrue(rows.getChildAt(i).getHeight() > 0 && image.isShown() && image.getGlobalVisibleRect(new Rect()));
		}
		ViewGroup banners = (ViewGroup) moreGames.findViewById(R.id.more_games_banners);
		assertEquals(2, banners.getChildCount());
		assertNotNull(((ImageView) banners.getChildAt(1)).getDrawable());
		banners.getChildAt(1).performClick();
		// The second banner links to the Play Store entry with MoreGames as the referrer source.
		assertEquals("market://details?id=com.telvinix.classic&referrer=utm_source%3DMoreGames",
				shadowOf(moreGames).getNextStartedActivity().getDataString());
		ViewGroup casual = (ViewGroup) rows.getChildAt(2).findViewById(R.id.game_list);
		assertEquals("Puzzle & Match", ((TextView) casual.getChildAt(0).findViewById(R.id.text)).getText().toString());
		casual.getChildAt(0).performClick();
		assertEquals("market://details?id=com.telvinix.puzzle&referrer=utm_source%3DMoreGames",
				shadowOf(moreGames).getNextStartedActivity().getDataString());
		moreGames.findViewById(R.id.more_games_close).performClick();
		assertTrue(moreGames.isFinishing());
	}

	@Test
	public void afterAFailedLoadShowMoreAppsAsksForTheListAgain() {
		Log.setLogLevel(Log.ERROR);
		// With the server stopped, the load at launch fails, which is logged as an empty JSON
		// object.
		GamesServer.stop();
		launch();
		Host.waitFor(() -> errorLogged("Empty json object."));

		// A reply without the expected shape is logged as invalid, which shows that showMoreApps
		// made a fresh request.
		GamesServer.start().setGameList("{\"status\":\"maintenance\"}");
		wrapper.showMoreApps();
		Host.waitFor(() -> errorLogged("Invalid json object: {\"status\""));

		// With the normal list back, the third request succeeds and More Games opens.
		GamesServer.start().reset();
		wrapper.showMoreApps();
		waitForMoreGames();
	}
}
