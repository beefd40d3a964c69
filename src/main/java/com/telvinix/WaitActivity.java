/*
 * Shows a full-screen, centered large progress spinner and keeps the latest created instance in a
 * static field, so other code can dismiss it with the static close() without holding a reference;
 * pressing Back marks the result as canceled and closes it the same way.
 */
package com.telvinix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class WaitActivity extends Activity
{
	/**
	 * Set in onCreate and cleared by close(); holds only the most recently created instance.
	 */
	private static WaitActivity instance;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		instance = this;

		LinearLayout layout = new LinearLayout( this );
		layout.setGravity( Gravity.CENTER );
		layout.setOrientation( LinearLayout.VERTICAL );
		
		setContentView( layout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
		
		LinearLayout.LayoutParams	layoutParams	= new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		ProgressBar bar = new ProgressBar( this, null, android.R.attr.progressBarStyleLarge );

		layout.addView( bar, layoutParams );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			this.setResult( RESULT_CANCELED );
			WaitActivity.close();
		}
		
		return super.onKeyDown( keyCode, event );
	}
	
	public static void close()
	{
		WaitActivity act = WaitActivity.instance;
		
		if( act != null )
		{
			act.finish();
			
			// Clearing it makes repeated close() calls do nothing until onCreate runs again.
			WaitActivity.instance = null;
		}
	}
}
