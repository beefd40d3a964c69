/*
 * Hosts the surface the game thread draws on. It registers itself as its holder's callback and
 * forwards each surface create, change and destroy to the shared MainActivity.gameThread, whose
 * handlers can block the UI thread until the game thread serves them. Touch events that the touch
 * handler accepts are copied and queued for the game thread.
 */
package com.telvinix.sf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {	
	private TouchHandler touchHandler;
	
	public GameView(Context context, TouchHandler touchHandler) {
        super(context);
        setId(0);
        this.touchHandler = touchHandler;     
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }
  	
	// queue a copy of accepted touch events for the game thread
	public boolean onTouchEvent(MotionEvent event) {	
		// Without a touch handler, every event is consumed and dropped.
		if(touchHandler == null){
			return true;
		}
		else{
			if(!touchHandler.onTouchEvent(event)){
				return false;
			}else{
				if(MainActivity.gameThread != null){			
					// A copy is queued because the framework may recycle the passed event once
					// this method returns, while the game thread reads it later.
					MainActivity.gameThread.addEvent(MotionEvent.obtain(event));
				}
			}
			return true;
		} 
	} 
	
	/* interface SurfaceHolder.Callback */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		MainActivity.gameThread.surfaceChanged(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MainActivity.gameThread.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {	
		MainActivity.gameThread.surfaceDestroyed();
	}
}
