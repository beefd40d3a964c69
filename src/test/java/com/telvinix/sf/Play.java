/*
 * Shared helpers for the sf tests. start clears the static touch handler and starts the game
 * through Wrappers, and running adds an 800x480 surface and waits for runGame. The other helpers
 * stand in for the window and for log checks. They reach a SurfaceView's Robolectric fake holder
 * and call every registered callback, and they count log lines by tag.
 */
package com.telvinix.sf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.telvinix.host.Host;
import com.telvinix.tools.Wrappers;

import java.util.function.Predicate;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Starts the game past its terms screens and plays the window's part for the tests. */
final class Play {
	private Play() {
	}

	static ActivityController<com.telvinix.game.MainActivity> start() {
		// touchHandler is static, so otherwise it would survive from an earlier test's activity.
		ReflectionHelpers.setStaticField(MainActivity.class, "touchHandler", null);
		return Wrappers.start();
	}

	static ActivityController<com.telvinix.game.MainActivity> running() {
		ActivityController<com.telvinix.game.MainActivity> game = start();
		Host.surface(game.get(), 800, 480);
		Host.waitForEngine("runGame 800x480");
		return game;
	}

	static void end() {
		Wrappers.end();
	}

	static GameView view(Activity activity) {
		// The game view is child 0 of the activity's root view group, with any overlays added
		// after it.
		return (GameView) ((ViewGroup) ((MainActivity) activity).getView()).getChildAt(0);
	}

	static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView view) {
		return ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
	}

	static void created(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = holder(view);
		// Each registered callback is called in the holder's order on the calling thread, as the
		// window would do.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	static void destroyed(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = holder(view);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	static long count(String tag, String message) {
		// Counts only messages equal to the given text.
		return count(tag, message::equals);
	}

	static long count(String tag, Predicate<String> message) {
		// Counts entries under the tag whose message passes the test; a tag with no entries gives
		// 0.
		return ShadowLog.getLogsForTag(tag).stream().filter(item -> message.test(item.msg)).count();
	}
}
