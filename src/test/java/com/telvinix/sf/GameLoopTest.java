/*
 * Drives the game's surface, lifecycle and focus callbacks by hand and checks what reaches the
 * engine, the EGL state and the game thread. Each test starts the game through Play, fires
 * SurfaceHolder callbacks or activity transitions, and then counts log lines by tag: Host.ENGINE
 * for engine calls, "sf" for the EGL helper and "GameThread" for the loop. This proves that a call
 * happened once and not more. MainActivity.metrics is static and is shared by every test, so it is
 * cleared after each one. assertEnds runs calls that could block on another thread, so a hang
 * fails the test instead of stalling it.
 */
package com.telvinix.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.Display;
import android.view.WindowManager;

import com.telvinix.host.Host;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {
	/**
	 * Asked for the current EGL draw surface, to tell whether the game holds a bound surface at
	 * each step.
	 */
	private static final EGL10 EGL = (EGL10) EGLContext.getEGL();

	/**
	 * metrics is static, so without this one test's display size would carry into the next.
	 */
	@After
	public void forgetMetrics() {
		MainActivity.metrics = null;
	}

	@Test
	public void firstRealSizeStartsTheGameAndOnlyANewSizeReachesTheEngine() {
		ActivityController<com.telvinix.game.MainActivity> game = Play.start();
		GameView view = Play.view(game.get());
		ShadowSurfaceView.FakeSurfaceHolder holder = Play.holder(view);
		Play.created(view);
		// A 0x0 size does not start the game; only the following 800x480 leads to runGame 800x480.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 0, 0);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
		Host.waitForEngine("runGame 800x480");

		// Once running, the same 800x480 and a size with zero width send nothing. Only 1280x720
		// differs, so it is the one onRenderRectChanged line of all three.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 0, 720);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
		assertEquals(1, Play.count(Host.ENGINE, "onRenderRectChanged 1280x720"));
		assertEquals(1, Play.count(Host.ENGINE, l -> l.startsWith("onRenderRectChanged")));
		Play.end();
	}

	@Test
	public void lostSurfaceReleasesTheEglSurfaceAndWhilePausedTheContext() {
		ActivityController<com.telvinix.game.MainActivity> game = Play.running();
		GameView view = Play.view(game.get());
		assertNotEquals(EGL10.EGL_NO_SURFACE, EGL.eglGetCurrentSurface(EGL10.EGL_DRAW));

		// Losing the surface while the activity runs drops the EGL surface, but "EglHelper
		// finish.." stays at 0, so the context is kept.
		Play.destroyed(view);
		assertEquals(EGL10.EGL_NO_SURFACE, EGL.eglGetCurrentSurface(EGL10.EGL_DRAW));
		assertEquals(0, Play.count("sf", "EglHelper finish.."));
		Play.created(view);
		assertNotEquals(EGL10.EGL_NO_SURFACE, EGL.eglGetCurrentSurface(EGL10.EGL_DRAW));

		// While paused, losing the surface also finishes the EGL helper (count 1), and the new
		// surface starts it a second time (start count 2).
		game.pause();
		Play.destroyed(view);
		assertEquals(1, Play.count("sf", "EglHelper finish.."));
		Play.created(view);
		assertEquals(2, Play.count("sf", "EglHelper start.."));
		assertNotEquals(EGL10.EGL_NO_SURFACE, EGL.eglGetCurrentSurface(EGL10.EGL_DRAW));
		game.resume();
		Host.waitForEngine("resume");
		Play.end();
	}

	@Test
	public void pauseIsSentOnceAndResumeWaitsForWindowFocus() {
		ActivityController<com.telvinix.game.MainActivity> game = Play.running();
		// The second pause is absorbed, so only one "pause" line is logged.
		game.pause();
		game.pause();
		assertEquals(1, Play.count(Host.ENGINE, "pause"));

		// Focus flips before resume send nothing, and neither does resume while focus is false.
		// Only the first focus gain after resume sends "resume"; the repeated true adds none,
		// leaving the count at 1.
		game.windowFocusChanged(false);
		game.windowFocusChanged(true);
		game.windowFocusChanged(false);
		game.resume();
		assertEquals(0, Play.count(Host.ENGINE, "resume"));
		game.windowFocusChanged(true);
		game.windowFocusChanged(true);
		assertEquals(1, Play.count(Host.ENGINE, "resume"));
		Play.end();
	}

	@Test
	public void aRecreatedActivityResumesThePausedGame() {
		ActivityController<com.telvinix.game.MainActivity> game = Play.running();
		// The surface is dropped while paused and the activity is destroyed. The freshly built
		// activity must then resume the game that was left paused.
		game.pause();
		Play.destroyed(Play.view(game.get()));
		game.stop().destroy();
		Robolectric.buildActivity(com.telvinix.game.MainActivity.class).setup();
		Host.waitForEngine("resume");
		Play.end();
	}

	@Test
	public void exitEndsAGameThreadThatWaitsForItsStartOrInPause() throws InterruptedException {
		// With no surface the game thread is still waiting for its start, and requestExit must
		// still let it end. The paused case follows, and only one "stop" line is counted across
		// both exits.
		Play.start();
		assertEnds(MainActivity.gameThread::requestExit);
		Play.running().pause();
		assertEnds(MainActivity.gameThread::requestExit);
		assertEquals(1, Play.count(Host.ENGINE, "stop"));
	}

	@Test
	public void callbacksReturnOnceTheGameLoopHasFailed() throws InterruptedException {
		Play.running();
		// The task throws inside the game loop, which logs "Error in game thread: broken". onPause
		// must then return instead of waiting on the failed loop.
		MainActivity.gameThread.post(() -> {
			throw new IllegalStateException("broken");
		});
		Host.waitFor(() -> Play.count("GameThread", "Error in game thread: broken") == 1);
		assertEnds(MainActivity.gameThread::onPause);
	}

	/** Runs the call on another thread and fails if it has not returned within five seconds. */
	private static void assertEnds(Runnable call) throws InterruptedException {
		Thread thread = new Thread(call);
		thread.start();
		// join returns after five seconds at most, whether or not the call ended, so isAlive
		// decides the result.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void backBufferDepthSetsTheSurfaceFormat() {
		// Cleared so the 800x480 display set below is read when the game starts.
		MainActivity.metrics = null;
		Display display = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay();
		shadowOf(display).setWidth(800);
		shadowOf(display).setHeight(480);
		// With no depth set the format is RGBA_8888; 16 gives RGB_565 and 24 gives RGB_888.
		// Setting 7 after 16 gives RGBA_8888 again, so the earlier 16 does not stick.
		assertEquals(PixelFormat.RGBA_8888, format(Play.start()));
		assertEquals(PixelFormat.RGB_565, format(16));
		assertEquals(PixelFormat.RGB_888, format(24));
		assertEquals(PixelFormat.RGBA_8888, format(16, 7));
	}

	/**
	 * Builds the activity without creating it and applies each depth in order. It then creates the
	 * activity, so the game view requests its format from the depth that was set last.
	 */
	private static int format(int... depths) {
		ActivityController<com.telvinix.game.MainActivity> game = Robolectric.buildActivity(com.telvinix.game.MainActivity.class);
		for (int depth : depths) {
			((MainActivity) game.get()).setBackBufferColorDepth(depth);
		}
		return format(game.create());
	}

	/**
	 * The format the game view asked its surface holder for.
	 */
	private static int format(ActivityController<com.telvinix.game.MainActivity> game) {
		return Play.holder(Play.view(game.get())).getRequestedFormat();
	}
}
