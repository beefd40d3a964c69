package com.telvinix.sf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Owns the game thread and its handshake with the UI. UI-side callbacks hold mMonitor and block in
 * a BlockingCall until the game thread serves the request, either in run() before start or in
 * handleEvents() afterwards.
 */
public class GameThread {
	private static final String LOG_TAG = "GameThread";

	// Thread
	private Thread mThread;
	
	// Object Container
	private GameView mView;
	
	// Synchronization
	private final Object mMonitor;
	private boolean mRequestExit;
	private boolean mGameRunning;
	private boolean mGameStopped;
	private boolean mPaused;
	
	// Surface
	private boolean mHaveEglSurface;
	private boolean mHaveEglContext;
	private EglHelper mEglHelper;
	private int mWidth;
	private int mHeight;
	
	// Queues
	private final ArrayList<Runnable> mRunnableQueue;
	private final ArrayList<MotionEvent> mEventsQueue;
	private TouchHandler mTouchHandler;
	
	// Synchronized operations
	private final BlockingCall mRequestSurfaceCreated;
	private final BlockingCall mRequestStartGame;
	private final BlockingCall mRequestChangeSize;
	BlockingCall mRequestSurfaceDestroyed;
	BlockingCall mRequestPause;
	private final BlockingCall mRequestResume;

	public GameThread() {
		mRunnableQueue = new ArrayList<Runnable>(32);
		mEventsQueue = new ArrayList<MotionEvent>(32);
		mMonitor = new Object();
		mThread = new Thread() {
			@Override
			public void run() {
				setName(LOG_TAG);
				GameThread.this.run();
			}
		};
		mRequestSurfaceCreated = new BlockingCall(new Runnable() {
			@Override
			public void run () {
				if (!mHaveEglContext) {
					mEglHelper.start();
					mHaveEglContext = true;
				}
				if (!mHaveEglSurface) {
					mEglHelper.createBackBufferSurface(mView.getHolder());
					mHaveEglSurface = true;
				}
			}
		});
		mRequestStartGame = new BlockingCall(new Runnable() {
			@Override
			public void run () {
				mGameRunning = true;	
			}
		});
		mRequestChangeSize = new BlockingCall(new Runnable() {
			@Override
			public void run () { 
				CAndroidApplication.onRenderRectChanged(mWidth, mHeight);
			}
		});
		mRequestSurfaceDestroyed = new BlockingCall(new Runnable() {
			@Override
			public void run () {
				if (mHaveEglSurface) {
					mEglHelper.destroySurface();
					mHaveEglSurface = false;		
					// When the surface is lost while paused, the EGL context is released too. The
					// next surface-created request restarts it because mHaveEglContext is false.
					if (mPaused) {
						mEglHelper.finish();
						mHaveEglContext = false;
					}	
				}
			}
		});
		mRequestPause = new BlockingCall(new Runnable() {
			@Override
			public void run() {
				mPaused = true;
				CAndroidApplication.pause(); 
			}
		});
		mRequestResume = new BlockingCall(new Runnable() {
			@Override
			public void run() {
				mPaused = false;
				CAndroidApplication.resume();
				// Touches queued while paused are dropped rather than replayed after resume.
				synchronized (mEventsQueue) {
					mEventsQueue.clear();
				}
			}
		});
		// The thread starts at once and parks in run() until surfaceChanged asks for the start.
		mThread.start();
	}
	
	public void onViewCreated(GameView view, TouchHandler touchHandler, int backBufferColorDepth) {
		mView = view;
		mTouchHandler = touchHandler;
		mEglHelper = new EglHelper();

		// Depths other than 16, 24 and 32 leave the surface format unchanged.
		int colorDepth = mEglHelper.chooseDepth(MainActivity.metrics, backBufferColorDepth);

		switch (colorDepth) {
		case 16:
			view.getHolder().setFormat(PixelFormat.RGB_565);
			break;
		case 24:
			view.getHolder().setFormat(PixelFormat.RGB_888);
			break;
		case 32:
			view.getHolder().setFormat(PixelFormat.RGBA_8888);
		}
	}

	/**
	 * Before start, only the start, surface-created and surface-destroyed requests are served. The
	 * size is stored directly by surfaceChanged until then. An exit requested before the start
	 * ends the thread without running the game.
	 */
	private void run() {	
		synchronized (mMonitor) {
			while(!mGameRunning && !mRequestExit) {
				try {
					mMonitor.wait();
				} catch (InterruptedException t) {
					Thread.currentThread().interrupt();
				}
				mRequestStartGame.handle();
				mRequestSurfaceCreated.handle();
				mRequestSurfaceDestroyed.handle();
			}
		}
		try	{  
			if (mGameRunning) {
				runGame();
			}
			Log.d(LOG_TAG, "game thread exited");
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Error in game thread: " + t.getMessage());
		} finally {
			// Also after a failure, so that no callback waits for a thread that has ended.
			synchronized (mMonitor) {
				mGameRunning = false;
				mGameStopped = true;
				mMonitor.notifyAll();
			}
		}
	}
	
	/**
	 * This method may only be called from the game thread's runGame
	 */ 
	public void handleEvents() {
		synchronized (mMonitor) {
			// On exit, native stop is requested and both queues are left unprocessed.
			if (mRequestExit) {
				CAndroidApplication.stop();
				return;				
			}
			mRequestSurfaceCreated.handle();
			mRequestChangeSize.handle();
			mRequestSurfaceDestroyed.handle();
			mRequestPause.handle();
			// While paused, the game thread sleeps here. Surface and size requests are still
			// served, so the UI callbacks blocked on them do not hang until resume; an exit
			// request ends the wait.
			while(mPaused && !mRequestExit) {
				try {
					mMonitor.wait();
				} catch (InterruptedException t) {
					Thread.currentThread().interrupt();
				}
				mRequestResume.handle();
				mRequestChangeSize.handle();
		 		mRequestSurfaceCreated.handle();
		 		mRequestSurfaceDestroyed.handle();
			}
		}
		MotionEvent event;
		// Take one event per lock so addEvent is not blocked while the handler runs; order is
		// FIFO.
		while (true) {
			synchronized(mEventsQueue){
				if(mEventsQueue.size() > 0){
					event = mEventsQueue.remove(0);
				}else{
					break;
				}
			}		
			mTouchHandler.handleEvent(event);
		}
		// Runnables posted by a runnable in this loop run in the same pass.
		while (true) {
			Runnable r;
			synchronized(mRunnableQueue){
				if(mRunnableQueue.size() > 0){
					r = mRunnableQueue.remove(0);
				}else{
					break;
				}
			}
			r.run();
		}
	}
	
	/**
	 * This method may only be called from the game thread's runGame
	 */	
	public void render() {
		synchronized (mMonitor) {
			// Nothing is drawn or swapped without an EGL surface or while paused.
			if ((mHaveEglSurface) && !mPaused) {
				CAndroidApplication.appDraw();
				mEglHelper.swap();
			}
		}
	}
	
	// Called from GameView.	
	public void surfaceCreated() {		
		Log.d(LOG_TAG, "surfaceCreated()");	
		synchronized (mMonitor) {
			// Block until invoked
			mRequestSurfaceCreated.call(!mGameRunning || mPaused);
		}
	}
	
	// Called from GameView.	
	public void surfaceChanged(int w, int h) {
		Log.d(LOG_TAG, String.format("surfaceChanged(%d, %d)", w, h));
		synchronized (mMonitor) {
			// Zero sizes are ignored. The first valid size starts the game; later sizes reach
			// native only when they differ.
			if ((w > 0) && (h > 0)) {
				if (!mGameRunning)	{
					mHeight = h;
					mWidth = w;
					mRequestStartGame.call(true);
    			} else if ((mHeight != h) || (mWidth != w)) {
    				mHeight = h;
    				mWidth = w;
    				// Wake the waiting thread only when paused
    				mRequestChangeSize.call(mPaused);
    			}
			}
		}
	}
	
	// Called from GameView.	
	public void surfaceDestroyed() {
		Log.d(LOG_TAG, "surfaceDestroyed()");
		synchronized (mMonitor) {
			// Block until invoked; wake the thread if game not running or paused
			mRequestSurfaceDestroyed.call(!mGameRunning || mPaused);
		}
	}

	// Called from MainActivity
	public void onPause() {
		Log.d(LOG_TAG, "onPause()");
		synchronized (mMonitor) {
			// Before start the game thread waits only for the start request, so the flag is set
			// directly. handleEvents then enters its pause loop on its first call.
			if (!mGameRunning)	{
				mPaused = true;
			} else {
				// Not forced: wait until the game thread handles it
				mRequestPause.call(false);
			}
		}
	}
	
	// Called from MainActivity
	public void onResume() {	
		Log.d(LOG_TAG, "onResume()");
		synchronized (mMonitor) {
			if (mPaused) {
				if (mGameRunning) {
					// Forced because a paused game thread is parked in wait.
					mRequestResume.call(true);
				} else {
					mPaused = false;
				}
			}
		}
	}
	
	public void stopGame() {
		MainActivity.post(new Runnable() {		
			@Override
			public void run() {
				MainActivity.self().stopGame();			
			}
		});	
	}
	
	/**
	 * Must not be called on the game thread, which would then wait on itself in join; stopGame
	 * goes through the UI thread.
	 */
	public void requestExit() {
		synchronized (mMonitor) {
			mRequestExit = true;
			// Wakes a game thread that waits for its start or sleeps in pause.
			mMonitor.notifyAll();
		}
		try {
			mThread.join();
		} catch (InterruptedException t) {	
			Thread.currentThread().interrupt();
		}
	}
	
	public native void runGame();
	
	public void showMessage(final String caption, final String message){
		// Throws ClassCastException if the view's context is not a MainActivity.
		final MainActivity activity = (MainActivity) mView.getContext();
		
		mView.post(new Runnable() {		
			@Override
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(activity).create();
				alert.setTitle(caption);
				alert.setMessage(message);
				alert.show();
			}
		});
	}
	
	// This can be called from any thread
	public void post(Runnable r) {
		synchronized(mRunnableQueue){
			mRunnableQueue.add(r);
		}
	}

	// This can be called from any thread
	public void addEvent(MotionEvent event) {
		synchronized(mEventsQueue){
			mEventsQueue.add(event);
		}
	}

	public String getFilesDir() {
		return MainActivity.self().getFilesDir().getAbsolutePath();
	}
	
	public String getExternalsFilesDir() {
		return MainActivity.self().getExternalFilesDir().getAbsolutePath();
	}
	
	/**
	 * Width, then height, as last stored by surfaceChanged.
	 */
	public int[] getScreenSize(){
			return new int[]{mWidth, mHeight};
	}
	
	public String getResourcesPackagePath(){
		return MainActivity.self().getPackageResourcePath();
	}
	
	public String getSystemLanguage(){		
		return Locale.getDefault().getLanguage();
	}
		
	public void showLink(final String link) {
		MainActivity.post(new Runnable() {
			@Override
			public void run () {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(link));
				MainActivity.self().startActivity(i);
			}
		});
	}
	
	/**
	 * While this lock is held, every surface, pause and resume callback stalls.
	 */
	public Object getLock () {
		return mMonitor;
	}
	
	/**
	 * A request the game thread runs for another thread. call() must be made while holding
	 * mMonitor and returns only after handle() has run the action. Pass forced=true when the game
	 * thread may be parked in mMonitor.wait(); otherwise nothing wakes it.
	 */
	private class BlockingCall {
		private boolean mCondition;
		private Runnable mCall;
		
		public BlockingCall (Runnable call) {
			mCall = call;
		}
		
		public void call(boolean forced) {
			// Once the game thread has ended no thread calls handle(), so waiting here would block
			// the caller forever.
			if (mGameStopped) {
				return;
			}
			mCondition = true;
			if (forced) {
				mMonitor.notifyAll(); 
			}
			if (mGameRunning) {
				MediaManager.pumpEventsIfPreparing();
			}
        	while (mCondition && !mGameStopped) {
        		try {
        			mMonitor.wait();
        		} catch (InterruptedException t) {
        			Thread.currentThread().interrupt();
        		}
        	}
		}
		
		/**
		 * Game thread only, with mMonitor held. Clearing the flag and notifying releases the
		 * caller waiting in call().
		 */
		public void handle() {
       		if (mCondition) {
       			Runnable call = mCall;
       			if (call != null) {
       				call.run();
       			}
       			mCondition = false;
       			mMonitor.notifyAll();
       		}
		}
	}
}
