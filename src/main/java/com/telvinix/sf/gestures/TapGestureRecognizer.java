/*
 * Forwards confirmed single taps and double taps from a GestureDetector to the game thread as
 * CAndroidApplication.onTap and onDoubleTap calls, using the first pointer's coordinates. Both are
 * dropped when MainActivity.gameThread is null. Every callback returns false, so the event is not
 * reported as consumed.
 */
package com.telvinix.sf.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.telvinix.sf.CAndroidApplication;
import com.telvinix.sf.GameThread;
import com.telvinix.sf.MainActivity;

public class TapGestureRecognizer implements GestureDetector.OnDoubleTapListener {


    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Coordinates are copied into finals because the runnable reads them later, on the game
        // thread.
        final float x = event.getX(0), y = event.getY(0);
        GameThread gameThread = MainActivity.gameThread;
        if (gameThread != null)
            gameThread.post(new Runnable() {
                @Override
                public void run() {
                    CAndroidApplication.onDoubleTap(x, y);
                }
            });
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // A single tap is reported only once the detector has ruled out a double tap, so a double
        // tap never also yields onTap here.
        final float x = event.getX(0), y = event.getY(0);
        GameThread gameThread = MainActivity.gameThread;
        if (gameThread != null)
            gameThread.post(new Runnable() {
                @Override
                public void run() {
                    CAndroidApplication.onTap(x, y);
                }
            });
        return false;
    }
}
