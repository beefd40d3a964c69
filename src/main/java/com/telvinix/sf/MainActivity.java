/*
 * An abstract base activity that loads the native library and builds a frame layout holding a
 * GameView. It shares one GameThread, one set of display metrics and one touch handler across
 * instances through static fields. Lifecycle callbacks become paired pause and resume calls on the
 * media manager and the game thread, and the back, menu and search keys are queued as work for the
 * game thread. Static helpers give native code file, save and expansion paths, and post runs work
 * on the UI thread through the current instance's layout.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

public abstract class MainActivity extends Activity {
	private static final String TAG = "TelvinixEngine";

	/**
	 * Holds the most recently created instance. Static helpers and other threads reach the
	 * activity through it, so it is null before the first onCreate and after the current
	 * instance's onDestroy.
	 */
	private static MainActivity self; // current app instance	
	/**
	 * Init creates this only while it is null, so a recreated activity reuses the thread that is
	 * already running.
	 */
	public static GameThread gameThread;
	public static DisplayMetrics metrics;
	private static TouchHandler touchHandler;
	private FrameLayout frameLayout;
	
	private GameView gameView = null;	
	
	// screen buffer color depth
	private int backBufferColorDepth = 32; 
	
	private boolean mIsLibraryLoaded = false;
	
	public MainActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		self = this;
		// The library is loaded before any native call from Init or CAndroidApplication. If
		// loading fails, an exit dialog is shown, but onCreate still goes on.
		tryLoadLibrary();
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The metrics are measured once and kept for later instances. Init hands them to the EGL
		// depth choice through onViewCreated.
		if (metrics == null) {
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		
    	if (touchHandler == null) {
	    	// An SDK above DONUT (API 4) gets the multi-touch handler. The handler is kept across
	    	// instances.
	    	if (isMultitouchSupported()) { // android 2.0.x or higher
	    		touchHandler = new MultiTouchEventHandler(this);
	    	}else{
	    		touchHandler = new SingleTouchEventHandler();
	    	}
		}
    	
    	Init();
    	
    	if (CAndroidApplication.isDebugAssembly()) {
    		Log.w(TAG, "WARNING: SF_DEVELOPMENT is enabled!");

    		Toast msg = Toast.makeText(this, "WARNING: SF_DEVELOPMENT is enabled!", Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();   

		} else {
    		Log.i(TAG, "INFO: SF_DEVELOPMENT is disabled.");
		}

		Log.i(TAG, "INFO: Current arch is " + CAndroidApplication.getArchName());
	}  

	/**
	 * An UnsatisfiedLinkError or any Exception leaves the flag false. That leads to an error
	 * dialog whose OK or cancel ends the process.
	 */
	protected void tryLoadLibrary() { // may be called multiple times...
		if(!mIsLibraryLoaded){
			try{
				System.loadLibrary("game");
				this.mIsLibraryLoaded = true;
			}catch(UnsatisfiedLinkError e){
				Log.e("Error","Your device version is no longer supported");
				this.mIsLibraryLoaded = false;
			}catch(Exception e){
				Log.e("Error","Your device version is no longer supported");
				this.mIsLibraryLoaded = false;
			}
		}       	
    	if(!mIsLibraryLoaded){
    		onError("Sorry, your device is no longer supported!",true);	
    	}
	}
	
	public View getView() {
		return frameLayout;
	}
			
	/**
	 * This must run after the touch handler and metrics are set, because the new GameView takes
	 * the handler and onViewCreated reads the metrics. Each call builds a fresh layout and view
	 * and hands them to the shared game thread, which replaces its earlier view.
	 */
	protected void Init(){	
		if (gameThread == null) {
			gameThread = new GameThread();
		}
		
		// create frame layout for video views
		frameLayout = new FrameLayout(this);
		
		setContentView(frameLayout);
		gameView = new GameView(this, touchHandler);
		frameLayout.addView(gameView);
		gameThread.onViewCreated(gameView, touchHandler, backBufferColorDepth);
	}
	
	@Override
	protected void onDestroy() {			
		super.onDestroy();
		// A newer instance may already have taken self.
		if (self == this) {
			self = null;
		}
	}
	
	/**
	 * The game resumes only once both onResume and window focus have arrived. mResumed starts
	 * false, so the first onResume resumes a game that an earlier instance paused (a game that
	 * is not paused ignores it), and it keeps pause and resume calls paired.
	 */
	private boolean mResume = true;
	private boolean mHasFocus = true;
	private boolean mResumed = false;

	@Override
	protected void onPause() {
		super.onPause();		
		// Clearing mResume keeps a later focus gain from resuming the game before onResume
		// arrives.
		mResume = false;
		
		// Only a resumed game is paused, so a second onPause without a resume in between issues no
		// second pause.
		if (mResumed) {
			mResumed = false;
			if (gameThread != null) {			
				MediaManager.onPause();
				gameThread.onPause();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mResume = true;
		
		// mHasFocus starts true, so the first onResume resumes at once. Without focus,
		// onWindowFocusChanged completes the resume later.
		if (mHasFocus) {
			resume();
		}
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        
        if (mResume && mHasFocus) {
        	resume();
        }
	}
	
	private void resume() {
		// The mResumed guard turns repeated triggers, from onResume or from a focus gain, into a
		// single resume call.
		if (!mResumed) {
			mResumed = true;
			if (gameThread != null) {
				MediaManager.onResume();
				gameThread.onResume();			
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no game thread, every key is consumed.
		if (gameThread == null) {
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key work runs on the game thread during its next handleEvents, not on the UI
			// thread. Returning true keeps the system's default action from running.
			gameThread.post(new Runnable() {
				public void run() {
					CAndroidApplication.onBackButton();					
				}
			});
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			gameThread.post(new Runnable() {
				public void run() {
					CAndroidApplication.onMenuButton();					
				}
			});
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			gameThread.post(new Runnable() {
				public void run() {
					CAndroidApplication.onSearchButton();					
				}
			});
			return true;
		} 

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * GameThread.stopGame posts this onto the UI thread. requestExit blocks here until the game
	 * thread has ended, and only then is the activity finished.
	 */
	public void stopGame() {
		if (gameThread != null) {
			gameThread.requestExit();
		}
		finish();
		onStop(); 
		onDestroy(); 	
	}	
	
	public String getSavesFileDir() {
		// For example, a files directory of /data/x/files gives /data/x/files/saves/ with a
		// trailing slash, and the folder is created on the first call.
		String path = getFilesDir().getAbsolutePath() + "/saves/";
		File savePath = new File(path);
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		return path;
	}

	// External files directory, falling back to internal storage
	public File getExternalFilesDir() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {			
			// Code for > 2.1
			File f = getExternalFilesDir(null);
			return (f != null) ? f : getFilesDir();
		}
		// Code for < 2.2
		String packageName = getPackageName();
		// Below API 8, the same package-specific path is built by hand under the external storage
		// root.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/files");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	public static String getExpansionFilesDir() {
		if (self == null) return "";

		// The path ends with a slash, so the expansion file names below can be appended directly.
		String path = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + self.getPackageName()+"/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	public static String getMainExpansionFileName() {
		String pathDir = getExpansionFilesDir();
		File path = new File(pathDir);
		String fileName = "";
		if (path.exists() && path.isDirectory()) {
			String[] files = path.list(
					new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.startsWith("main.");
						}
					});

			// the last matching file wins
			for (String file : files) {
				fileName = file;
			}
		}
		// For example, with only main.1.obb in the folder this returns the folder path plus
		// main.1.obb. With no matching file it returns an empty string. File.list gives no fixed
		// order, so when several files match, the one chosen depends on the listing.
		if (fileName.length() > 0) {
			return pathDir + fileName;
		}
		return "";
	}

	public static String getPatchExpansionFileName() {
		String pathDir = getExpansionFilesDir();
		File path = new File(pathDir);
		String fileName = "";
		// This mirrors getMainExpansionFileName but matches names that start with "patch.".
		if (path.exists() && path.isDirectory()) {
			String[] files = path.list(
					new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.startsWith("patch.");
						}
					});

			// the last matching file wins
			for (String file : files) {
				fileName = file;
			}
		}
		if (fileName.length() > 0) {
			return pathDir + fileName;
		}
		return "";
	}

	public static boolean isMultitouchSupported() {
    	return (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT);
    }

	// This can be called from any thread
	public static void post(Runnable r) {
		// Posts are silently dropped when no activity or layout exists. self is read once, as
		// the UI thread may clear it meanwhile.
		MainActivity activity = self;
		if (activity != null && activity.frameLayout != null) {
			// The runnable is queued on the layout's handler and later runs on the UI thread.
			synchronized(activity.frameLayout){
				activity.frameLayout.post(r);
			}
		}
	}
	
	public static MainActivity self(){
		// This can return null, as getExpansionFilesDir and post allow for.
		return self;
	}

	public void onError(String message){
		onError(message, false);		
	}
	
	/**
	 * With exit true, both OK and cancel finish the activity and end the process with System.exit.
	 * With exit false there is no button, and a cancel (for example the back key) only finishes
	 * the activity.
	 */
	public void onError(String message,boolean exit){
		if(exit){		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setTitle("Error")
			.setCancelable(true)
			.setOnCancelListener(
					new DialogInterface.OnCancelListener(){

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							finish();
		    				System.exit(0);
						}  				
					}
					)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
		    				System.exit(0);
						}  				
					}
					);
			AlertDialog alert = builder.create();
			alert.show();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setTitle("Error")
			.setCancelable(true)
			.setOnCancelListener(
					new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							finish();		    				
						} 				
					}
					);
			AlertDialog alert = builder.create();
			alert.show();			
		}
	}
	
	public void addVideoView(final View view) {
		// run on the UI thread
			post(new Runnable() {
				public void run() {
					// The game view is hidden while the video view is shown.
					MainActivity.self.gameView.setVisibility(View.INVISIBLE);
					MainActivity.self.frameLayout.addView(view);
				}
			});
	}

	public void removeVideoView(final View view) {
		// run on the UI thread
			post(new Runnable () {
				public void run() {	
					MainActivity.self.frameLayout.removeView(view);
					MainActivity.self.gameView.setVisibility(View.VISIBLE);
				}
			});

	}
	
	/**
	 * Any value other than 16, 24 or 32 is logged and replaced by 32. The value only takes effect
	 * if it is set before Init passes it to onViewCreated.
	 */
	protected  void setBackBufferColorDepth(int colorDepth){
		switch(colorDepth){
		case 16:
		case 24:
		case 32:
			backBufferColorDepth = colorDepth;
			break;
		default:
			Log.e("sf", "Error value for screen buffer depth");
			backBufferColorDepth = 32;
		}
	}

	protected String getUniqueUserId() {
		// Returns the platform's Settings.Secure.ANDROID_ID for this device.
		return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

}
