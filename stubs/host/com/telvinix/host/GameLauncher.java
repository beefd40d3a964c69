/*
 * The start: Robolectric hosts the game as a device would. It starts the application and the
 * launcher activity, gives the game view its surface, lets the engine stand-in run frames with
 * the log on the console, resizes, pauses and resumes the game, then ends it through
 * GameThread.stopGame. Run it with: mvn -B test -Dtest=GameLauncher
 */
package com.telvinix.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvinix.diag.Log;
import com.telvinix.game.MainActivity;
import com.telvinix.integration.IntegrationApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = GameLauncher.VerboseApplication.class)
public class GameLauncher {

	/** The game's application with its log shown, as a device's log viewer would. */
	public static class VerboseApplication extends IntegrationApplication {
		@Override
		public void onCreate() {
			ShadowLog.stream = System.out;
			Log.setLogLevel(Log.VERBOSE);
			super.onCreate();
		}
	}

	@Test
	public void start() throws InterruptedException {
		com.welberex.marketing.server.GamesServer.start();
		ActivityController<MainActivity> game = Host.launch();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		System.out.println("Started for the first start: " + (next != null ? next.getComponent() : null));

		Host.surface(game.get(), 800, 480);
		Host.waitForEngine("runGame 800x480");
		Thread.sleep(1000);
		Host.surface(game.get(), 1280, 720);
		Host.waitForEngine("onRenderRectChanged 1280x720");

		game.pause();
		Host.waitForEngine("pause");
		game.resume();
		Host.waitForEngine("resume");
		Thread.sleep(500);

		com.telvinix.sf.MainActivity.gameThread.stopGame();
		Host.waitFor(() -> game.get().isFinishing());
		System.out.println("The game has ended.");
	}
}
