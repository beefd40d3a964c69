package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * onTouchEvent runs on the UI thread and tells which events to queue; handleEvent runs them on
 * the game thread.
 */
public interface TouchHandler {
	void handleEvent(MotionEvent event);
	boolean onTouchEvent(MotionEvent event);
}
