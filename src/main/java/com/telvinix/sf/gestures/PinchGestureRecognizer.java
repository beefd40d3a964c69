/*
 * Tracks up to two touch pointers and turns their movement into pinch events for the game thread.
 * onTouchBegin records pointers until two are held, then stores their distance as the baseline.
 * onTouchMove and onTouchEnd update the pointer that moved and report the current distance divided
 * by that baseline, together with the midpoint of the pair. Each report is posted to
 * MainActivity.gameThread with a last argument of 1 on begin, 2 on move and 3 on end, and is
 * dropped when that thread is null. A pointer must be recorded by onTouchBegin first, or its moves
 * and ends are ignored.
 */
package com.telvinix.sf.gestures;

import android.graphics.Point;
import android.util.Log;

import com.telvinix.sf.CAndroidApplication;
import com.telvinix.sf.GameThread;
import com.telvinix.sf.MainActivity;

import java.util.Iterator;
import java.util.TreeMap;

public class PinchGestureRecognizer {

    /**
     * Keyed by pointer id. Only onTouchBegin adds keys, and only while fewer than two are held, so
     * the map never holds more than two pointers.
     */
    TreeMap<Integer, Point> mPoints = new TreeMap<Integer, Point>();
    /**
     * Baseline distance in pixels, taken when the second pointer arrives. Every later scale is
     * relative to it: 50 at start and 100 now gives 2.0.
     */
    float mDistance;

    public void onTouchBegin(int pointerId, float x, float y) {

        if (mPoints.size() < 2) {
            // Coordinates are truncated to whole pixels here, so distance and midpoint work on
            // ints.
            mPoints.put(pointerId, new Point((int) x, (int) y));
            if (mPoints.size() == 2) {
                mDistance = distance();
                final Point p = getCenter();
                GameThread gameThread = MainActivity.gameThread;
                if (gameThread != null)
                    gameThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // Begin always reports scale 1, since the baseline was just taken from
                            // these same two points.
                            CAndroidApplication.onPinch(p.x, p.y, 1, 0, 1);
                        }
                    });
            }
        }
    }

    public void onTouchEnd(int pointerId, float x, float y) {
        if (mPoints.containsKey(pointerId)) {
            // The lifting pointer's last position is stored first, so the final scale includes its
            // movement. It is removed only afterwards, so the pair is still complete when the
            // scale is computed.
            mPoints.put(pointerId, new Point((int) x, (int) y));
            if (mPoints.size() == 2) {
                final float scale = distance() / mDistance;
                final Point p = getCenter();
                GameThread gameThread = MainActivity.gameThread;
                if (gameThread != null)
                    gameThread.post(new Runnable() {
                        @Override
                        public void run() {
                            CAndroidApplication.onPinch(p.x, p.y, scale, 0, 3);
                        }
                    });
            }
            // One pointer may remain after this. A new touch then forms a fresh pair, and the
            // baseline is taken again from the new positions.
            mPoints.remove(pointerId);
        }
    }

    public void onTouchMove(int pointerId, float x, float y) {
        if (mPoints.containsKey(pointerId)) {
            mPoints.put(pointerId, new Point((int) x, (int) y));
            if (mPoints.size() == 2) {
                final float scale = distance() / mDistance;
                final Point p = getCenter();
                GameThread gameThread = MainActivity.gameThread;
                if (gameThread != null)
                    gameThread.post(new Runnable() {
                        @Override
                        public void run() {
                            CAndroidApplication.onPinch(p.x, p.y, scale, 0, 2);
                        }
                    });

                Log.d("pinch", "scale " + scale);
            }
        }
    }

    /**
     * Euclidean distance between the two held pointers, or 0 when fewer than two are held. For
     * example, (0,0) and (30,40) give 50. The order in which the TreeMap returns the pointers does
     * not change the result.
     */
    private float distance() {
        float distance = 0;
        if (mPoints.size() == 2) {
            Iterator<Point> it = mPoints.values().iterator();
            Point first = it.next();
            Point second = it.next();
            float x= first.x - second.x;
            float y= first.y - second.y;
            distance = (float) Math.sqrt(x*x+y*y);
        }

        return distance;
    }

    /**
     * Midpoint using integer division, so (1,0) and (2,0) give (1,0). Returns (0,0) when fewer
     * than two pointers are held.
     */
    private Point getCenter() {
        Point p = new Point();

        if (mPoints.size() == 2) {
            Iterator<Point> it = mPoints.values().iterator();
            Point first = it.next();
            Point second = it.next();
            p.x = (first.x + second.x) / 2;
            p.y = (first.y + second.y) / 2;
        }

        return p;
    }
}
