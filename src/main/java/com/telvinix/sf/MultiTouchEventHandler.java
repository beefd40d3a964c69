/*
 * Turns each Android touch event into calls on a GestureDetector, a pinch recognizer and the
 * static CAndroidApplication touch methods. handleEvent first hands every event to the detector.
 * For down, up and move actions it then reports each pointer's stable id and coordinates to the
 * pinch recognizer one at a time. It also copies all pointers' coordinates into parallel int
 * arrays and sends them to CAndroidApplication with the pointer count and event time. onTouchEvent
 * only tells the caller which action kinds this handler accepts.
 */
package com.telvinix.sf;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.telvinix.sf.gestures.GestureListener;
import com.telvinix.sf.gestures.PinchGestureRecognizer;
import com.telvinix.sf.gestures.TapGestureRecognizer;

public class MultiTouchEventHandler implements TouchHandler{

	private GestureDetector mGestureDetector;
	private PinchGestureRecognizer mPinchGestureRecognizer = new PinchGestureRecognizer();
	public MultiTouchEventHandler(Context c)
	{
		// new Handler() binds to the calling thread's Looper, so this constructor has to run on a
		// thread that has one, such as the UI thread.
		mGestureDetector = new GestureDetector(c,new GestureListener(), new Handler(),true);
		// Double-tap callbacks go to TapGestureRecognizer, and the other gesture callbacks go to
		// GestureListener.
		mGestureDetector.setOnDoubleTapListener(new TapGestureRecognizer());
	}
	public void handleEvent(MotionEvent ev)
	{
		// The detector sees every action, including cancel and others that the switch below
		// ignores.
		mGestureDetector.onTouchEvent(ev);
		// Masking strips the pointer-index bits that pointer down and up carry, so the value
		// matches the case labels; a second finger going down gives 0x0105, which masks to 5,
		// ACTION_POINTER_DOWN.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Every current pointer is reported, not only the new one, and the int cast truncates
			// coordinates, so 120.7 becomes 120.
			int[ ] touchesBeginX = new int[ev.getPointerCount( )];
			int[ ] touchesBeginY = new int[ev.getPointerCount( )];     

			 for ( int index = 0; index < ev.getPointerCount( ); ++index )
			 {
			 touchesBeginX[index] = ( int )ev.getX( index );
			 touchesBeginY[index] = ( int )ev.getY( index );
			 }


			for (int index = 0; index < ev.getPointerCount(); index++) {

				int pointerId = ev.getPointerId(index);

				onTouchBegin(pointerId,ev.getX(index),ev.getY(index));
			}
			// The event time is milliseconds as a long; the int cast wraps after 2^31 ms, about
			// 24.8 days.
			CAndroidApplication.onTouchBegin(ev.getPointerCount( ), touchesBeginX, touchesBeginY, (int)ev.getEventTime());

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:

			// The event still holds the lifted pointer together with any fingers still down, so
			// all of them are passed as ended here.
			final int[ ] touchesEndX = new int[ev.getPointerCount( )]; 
			final int[ ] touchesEndY = new int[ev.getPointerCount( )];
			for( int index = 0; index < ev.getPointerCount( ); ++index )
			{
				touchesEndX[index] = ( int )ev.getX( index );
				touchesEndY[index] = ( int )ev.getY( index );
			}
			for (int index = 0; index < ev.getPointerCount(); index++) {
				
				int pointerId = ev.getPointerId(index);
				onTouchEnd(pointerId,ev.getX(index),ev.getY(index));

			}
			CAndroidApplication.onTouchEnd( ev.getPointerCount( ), touchesEndX, touchesEndY, (int)ev.getEventTime());
			break;

		case MotionEvent.ACTION_MOVE:
			for (int index = 0; index < ev.getPointerCount(); index++) {
				int pointerId = ev.getPointerId(index);
				onTouchMove(pointerId, ev.getX(index), ev.getY(index));
			}

			{
				final int[ ] touchesMoveX = new int[ev.getPointerCount( )];
				final int[ ] touchesMoveY = new int[ev.getPointerCount( )];

				for( int indexm = 0; indexm < ev.getPointerCount( ); ++indexm )
				{
					touchesMoveX[indexm] = ( int )ev.getX( indexm );
					touchesMoveY[indexm] = ( int )ev.getY( indexm );
				}
				CAndroidApplication.onTouchMove( ev.getPointerCount( ), touchesMoveX, touchesMoveY, (int)ev.getEventTime());
			}
			break;
		}
	}
	private void onTouchBegin(int fingerId, float posX, float posY) {
		mPinchGestureRecognizer.onTouchBegin(fingerId, posX, posY);
	}

	private void onTouchEnd(int fingerId, float posX, float posY) {
		mPinchGestureRecognizer.onTouchEnd(fingerId, posX, posY);
	}

	private void onTouchMove(int fingerId, float posX, float posY) {
		mPinchGestureRecognizer.onTouchMove(fingerId, posX, posY);
	}
	/**
	 * Returns true for the five action kinds handleEvent processes and false for others such as
	 * ACTION_CANCEL; it forwards nothing itself.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		int actionMask = event.getAction() & MotionEvent.ACTION_MASK;
		if(actionMask == MotionEvent.ACTION_DOWN || actionMask == MotionEvent.ACTION_POINTER_DOWN
				|| actionMask==MotionEvent.ACTION_MOVE
				|| actionMask==MotionEvent.ACTION_POINTER_UP || actionMask==MotionEvent.ACTION_UP) {
			Log.i("gesture", "touch event added "+(event.getAction() & MotionEvent.ACTION_MASK));
			return true;
		}
		return false;
	}

}
