/*
 * Feeds synthetic touch and key events to a running game and checks the engine lines they produce.
 * touch builds a multi-pointer MotionEvent from x,y pairs and dispatches it to the game view. The
 * engine strings carry pointer counts, coordinates, event times and pinch phases, so each
 * assertion pins down one exact call. Single taps are only confirmed after the double-tap timeout,
 * so that test advances the main looper clock by that amount.
 */
package com.telvinix.sf;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.telvinix.host.Host;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	/**
	 * The pointer index shifted into the action bits. When OR-ed with ACTION_POINTER_DOWN or
	 * ACTION_POINTER_UP it marks the finger at index 1.
	 */
	private static final int SECOND = 1 << ACTION_POINTER_INDEX_SHIFT;

	@Test
	public void pointersReachTheEngineAndTwoMakeAPinch() {
		GameView view = Play.view(Play.running().get());
		long t = SystemClock.uptimeMillis();
		// The fingers start 100 apart, and the second then moves from x=200 to 300, so the spacing
		// doubles. The pinch begins at the midpoint 150 with scale 1.00 (phase 1), moves to
		// midpoint 200 with scale 2.00 (phase 2), and ends with those values when the finger lifts
		// (phase 3).
		touch(view, t, t, ACTION_DOWN, 100, 100);
		touch(view, t, t + 10, ACTION_POINTER_DOWN | SECOND, 100, 100, 200, 100);
		touch(view, t, t + 20, ACTION_MOVE, 100, 100, 300, 100);
		touch(view, t, t + 30, ACTION_POINTER_UP | SECOND, 100, 100, 300, 100);
		touch(view, t, t + 40, ACTION_UP, 100, 100);

		// The last lines are awaited first, and the earlier ones are then only looked up.
		Host.waitForEngine("onTouchEnd count=1 x=[100] y=[100] time=" + (t + 40));
		Host.waitForEngine("onPinch x=200 y=100 scale=2.00 velocity=0.00 phase=3");
		assertTrue(Host.engineSaid("onTouchBegin count=1 x=[100] y=[100] time=" + t));
		// Each line's time is the event time passed to touch, here t + 10, not the gesture's down
		// time.
		assertTrue(Host.engineSaid("onTouchBegin count=2 x=[100,200] y=[100,100] time=" + (t + 10)));
		assertTrue(Host.engineSaid("onTouchMove count=2 x=[100,300] y=[100,100] time=" + (t + 20)));
		assertTrue(Host.engineSaid("onTouchEnd count=2 x=[100,300] y=[100,100] time=" + (t + 30)));
		assertTrue(Host.engineSaid("onPinch x=150 y=100 scale=1.00 velocity=0.00 phase=1"));
		assertTrue(Host.engineSaid("onPinch x=200 y=100 scale=2.00 velocity=0.00 phase=2"));
		Play.end();
	}

	@Test
	public void confirmedSingleTapAndDoubleTapReachTheEngine() {
		GameView view = Play.view(Play.running().get());
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, ACTION_DOWN, 10, 20);
		touch(view, t, t + 50, ACTION_UP, 10, 20);
		Host.waitForEngine("onTouchEnd count=1 x=[10] y=[20] time=" + (t + 50));
		// Right after the up no tap has been sent yet, because a second down could still make it a
		// double tap.
		assertFalse(Host.engineSaid("onTap x=10 y=20"));
		// Moves the main looper clock by the double-tap timeout, which lets the pending single tap
		// go out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		Host.waitForEngine("onTap x=10 y=20");

		t = SystemClock.uptimeMillis();
		touch(view, t, t, ACTION_DOWN, 30, 40);
		touch(view, t, t + 50, ACTION_UP, 30, 40);
		// A second down 150 ms after the first and 4 and 6 pixels away makes a double tap. It is
		// reported at the first tap's point, 30,40.
		touch(view, t + 150, t + 150, ACTION_DOWN, 34, 46);
		touch(view, t + 150, t + 200, ACTION_UP, 34, 46);
		Host.waitForEngine("onDoubleTap x=30 y=40");
		Play.end();
	}

	@Test
	public void backMenuAndSearchReachTheEngineOtherKeysKeepTheDefault() {
		com.telvinix.game.MainActivity activity = Play.running().get();
		// Back, menu and search return true and are forwarded to the engine. KEYCODE_A returns
		// false, leaving the default handling.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		Host.waitForEngine("onBackButton");
		Host.waitForEngine("onMenuButton");
		Host.waitForEngine("onSearchButton");
		Play.end();
	}

	/**
	 * xy holds x,y pairs, so count = xy.length / 2, and four floats make two pointers with ids 0
	 * and 1. down is the gesture's start time and time is this event's time.
	 */
	private static void touch(GameView view, long down, long time, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The trailing arguments set meta state 0, button state 0, precision 1 on x and y, device
		// 0, edge flags 0, a touchscreen source and flags 0.
		MotionEvent event = MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the MotionEvent pool once dispatch has returned.
		event.recycle();
	}
}
