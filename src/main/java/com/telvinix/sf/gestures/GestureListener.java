package com.telvinix.sf.gestures;

import android.view.GestureDetector;

/**
 * The detector's base listener. Single and double taps are handled by TapGestureRecognizer.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
}
