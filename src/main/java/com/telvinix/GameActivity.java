package com.telvinix;

import android.app.Activity;
import android.view.View;

/**
 * What modules see of the running game: its activity, its threads and its root view.
 */
public interface GameActivity {
	Activity getActivity();
	PostCallback getCallback();
	View getView();
}
