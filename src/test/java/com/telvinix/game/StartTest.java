/*
 * Launches the game, gives it an 800 by 480 surface and checks that the engine receives that size.
 * It then stops the game thread and waits until the engine logs its stop.
 */
package com.telvinix.game;

import com.telvinix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void engineReceivesTheSurfaceSize() {
		ActivityController<MainActivity> game = Host.launch();
		Host.surface(game.get(), 800, 480);
		Host.waitForEngine("runGame 800x480");

		com.telvinix.sf.MainActivity.gameThread.stopGame();
		Host.waitForEngine("stop");
	}
}
