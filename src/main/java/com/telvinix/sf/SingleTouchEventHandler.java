/*
 * Reports only the first pointer of each touch event to CAndroidApplication, always with a count
 * of 1.
 */
package com.telvinix.sf;

import android.view.MotionEvent;

public class SingleTouchEventHandler implements TouchHandler {

	@Override
	public void handleEvent(MotionEvent event) {
		int actionMask = event.getAction() & MotionEvent.ACTION_MASK;
		
		final int[ ] touchesX = new int[1];
		final int[ ] touchesY = new int[1];
		
		touchesX[0] = ( int )event.getX( );
		touchesY[0] = ( int )event.getY( );
		
		// Any action besides down and up, including cancel and pointer down or up, is sent as a
		// move.
		if(actionMask == MotionEvent.ACTION_DOWN) {
			 
				CAndroidApplication.onTouchBegin(1, touchesX, touchesY, (int)event.getEventTime());
			
		}
		else if( actionMask==MotionEvent.ACTION_UP)
			CAndroidApplication.onTouchEnd(1, touchesX, touchesY, (int)event.getEventTime());
		else
			CAndroidApplication.onTouchMove(1, touchesX, touchesY, (int)event.getEventTime());
		 
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Accepts only down, move and up.
		int actionMask = event.getAction() & MotionEvent.ACTION_MASK;
		if(actionMask == MotionEvent.ACTION_DOWN)
			return true;
		else if( actionMask==MotionEvent.ACTION_MOVE)
			return true;
		else
			if( actionMask==MotionEvent.ACTION_UP)
				return true;
		return false;
	}

}
