package com.telvinix.sf;

import android.view.MotionEvent;

public class SingleTouchEventHandler implements TouchHandler {

	@Override
	public void handleEvent(MotionEvent event) {
		int actionMask = event.getAction() & MotionEvent.ACTION_MASK;
		
		final int[ ] touchesBeginX = new int[1];
		final int[ ] touchesBeginY = new int[1];
		
		touchesBeginX[0] = ( int )event.getX( );
		touchesBeginY[0] = ( int )event.getY( );
		
		if(actionMask == MotionEvent.ACTION_DOWN) {
			 
				CAndroidApplication.onTouchBegin(1, touchesBeginX, touchesBeginY, (int)event.getEventTime());
			
		}
		else if( actionMask==MotionEvent.ACTION_UP)
			CAndroidApplication.onTouchEnd(1, touchesBeginX, touchesBeginY, (int)event.getEventTime());
		else
			CAndroidApplication.onTouchMove(1, touchesBeginX, touchesBeginY, (int)event.getEventTime());
		 
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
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
