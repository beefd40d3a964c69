/*
 * A SurfaceView that plays one video through its own MediaPlayer and is always measured to the
 * full display size from MainActivity.metrics. setVideoPath only records the source. openVideo
 * builds the player when the surface is created, reading either a byte range of game.pack or a
 * named asset or external file, then prepares it asynchronously. start, seekTo and pause act on
 * the player once it is prepared; otherwise they record requests in mStartWhenPrepared and
 * mSeekWhenPrepared for the prepared and surfaceChanged callbacks. Listeners set from outside are
 * called from the internal MediaPlayer listeners.
 */
package com.telvinix.sf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A surface that plays a video stretched to the full screen size.
 */
public class StretchedVideoView extends SurfaceView
{  
  private String mPath;
  /**
   * -1 means no game.pack range; openVideo then reads mPath instead.
   */
  private int mOffset =-1;
  private int mSize;
  
  private int mVideoWidth;
  private int mVideoHeight;

  private int mSurfaceWidth;
  private int mSurfaceHeight;
  
  private MediaPlayer mMediaPlayer = null;

  private boolean mIsPrepared;
  /**
   * Shared by all instances and applied only in openVideo, so a change affects the next player
   * created, not one already playing.
   */
  private static float mSoundVolume = 1.0f;
  private int mSeekWhenPrepared; 
  private boolean mStartWhenPrepared;

  private int mCurrentBufferPercentage;
  private MediaPlayer.OnPreparedListener mOnPreparedListener;
  private MediaPlayer.OnCompletionListener mOnCompletionListener;
  private MediaPlayer.OnErrorListener mOnErrorListener;
   
  public StretchedVideoView(Context context) 
  {
    super(context);
    initVideoView();
  }

  public StretchedVideoView(Context context, AttributeSet attrs, int defStyle) 
  {
    super(context, attrs, defStyle);
    initVideoView();
  }

  public StretchedVideoView(Context context, AttributeSet attrs) 
  {
    this(context, attrs, 0);
    initVideoView();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
  {
		// Ignores the measure specs and always takes the display's pixel size, so the video is
		// stretched whatever its aspect ratio.
		setMeasuredDimension(MainActivity.metrics.widthPixels,MainActivity.metrics.heightPixels);
  }
  
  /**
   * UNSPECIFIED keeps the desired size, AT_MOST caps it and EXACTLY takes the spec size; a desired
   * 800 under AT_MOST 720 gives 720.
   */
  public int resolveAdjustedSize(int desiredSize, int measureSpec) 
  {
    int result = desiredSize;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize =  MeasureSpec.getSize(measureSpec);
    
    switch (specMode) 
    {
    case MeasureSpec.UNSPECIFIED:
      
      result = desiredSize;
      break;
      
    case MeasureSpec.AT_MOST:
      
      result = Math.min(desiredSize, specSize);
      break;
      
    case MeasureSpec.EXACTLY:
      
      result = specSize;
      break;
    }
    
    return result;
  }
  
  private void initVideoView() 
  {
    mVideoWidth = 0;
    mVideoHeight = 0;
    // Registering this callback is what later opens the video, because surfaceCreated calls
    // openVideo.
    getHolder().addCallback(mSHCallback);
    getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();
  }
  
  /**
   * Opens nothing itself; the next surfaceCreated uses these values. It clears any pending start,
   * so start() has to be called after it.
   */
  public void setVideoPath(String path,int offset,int size) 
  {
    mPath = path;
    mOffset = offset;
    mSize=size;
    mStartWhenPrepared = false;
    mSeekWhenPrepared = 0;
    requestLayout();
    invalidate();
  } 
  
  /**
   * Afterwards the player is null, so start() only records a pending start.
   */
  public void stopPlayback() 
  {
    if (mMediaPlayer != null) 
    {
      mMediaPlayer.stop();
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  /**
   * Releases any earlier player first. It returns early without a path, even when an offset range
   * is set.
   */
  private void openVideo() 
  {
    if (mPath == null)
      return;
    
    if (mMediaPlayer != null) 
    {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
    try
    {
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setVolume(mSoundVolume, mSoundVolume);
      mMediaPlayer.setOnPreparedListener(mPreparedListener);
      mIsPrepared = false;
      mMediaPlayer.setOnCompletionListener(mCompletionListener);
      mMediaPlayer.setOnErrorListener(mErrorListener);
      mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
      mCurrentBufferPercentage = 0;
      // Uses game.pack in the external files directory if it exists, otherwise the packaged asset.
      // The asset's own start offset is added there, so an asset starting at 4096 with mOffset
      // 1000 reads from 5096.
      if(mOffset!=-1)
      {
	  	File rootDir = MainActivity.self().getExternalFilesDir();
		File f=new File(rootDir,"game.pack");
		if(f.exists())
		{
		    FileInputStream inputStream = new FileInputStream(f);
		    try {
		        mMediaPlayer.setDataSource(inputStream.getFD(), mOffset, mSize);	
		    } finally {
		        inputStream.close();
		    }
		}
		else
		{
			AssetFileDescriptor file = MainActivity.self().getAssets().openFd("game.pack");
			try {
				mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset()+mOffset, mSize);
			} finally {
				file.close();
			}
		}
      }
      else
      {
    	  // If openFd fails, the IOException is swallowed and the name is looked up under the
    	  // external files directory instead.
    	  AssetFileDescriptor afd = null;
			try {
				afd = MainActivity.self().getAssets().openFd(mPath);
			} catch (IOException e) {
			}
		    if(afd!=null)
		    {
				try {
					mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());			
				} finally {
					afd.close();
				}
		    }
		    else
		    {
			File rootDir = MainActivity.self().getExternalFilesDir();

			if(rootDir!=null)
			{
				File f=new File(rootDir,mPath);
				mMediaPlayer.setDataSource(f.getAbsolutePath());			
			}
		    }
      }

      mMediaPlayer.setDisplay(getHolder());
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mMediaPlayer.setScreenOnWhilePlaying(true);
      // Returns at once; mPreparedListener runs when preparation finishes.
      mMediaPlayer.prepareAsync();   
    } 
    catch (IOException ex) 
    {
      Log.w("StretchedVideoView", "Unable to open content: " + mPath, ex);
      // Sends an open failure through the same error path as a playback error, which reaches the
      // outside listener.
      mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    } 
    catch (IllegalArgumentException ex) 
    {
      Log.w("StretchedVideoView", "Unable to open content: " + mPath, ex);
    }
  }
  
  public static void setGlobalVolume(float volume)
  {
	  mSoundVolume = volume;
  }
  
  
  /**
   * Sets mIsPrepared before calling the outside listener, so getDuration and similar calls work
   * inside that listener. The display size stands in for the video size, so whenever the metrics
   * are nonzero playback starts here. Any pending seek and start are then applied if the surface
   * already has that size.
   */
  MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() 
  {
    public void onPrepared(MediaPlayer mp) 
    {
      mIsPrepared = true;
      if (mOnPreparedListener != null) {
        mOnPreparedListener.onPrepared(mMediaPlayer);
      }
     

		mVideoWidth = MainActivity.metrics.widthPixels;
		mVideoHeight = MainActivity.metrics.heightPixels;
      
      if ((mVideoWidth != 0) && (mVideoHeight != 0)) 
      {
        getHolder().setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
		
		if ((mSurfaceWidth == mVideoWidth) && (mSurfaceHeight == mVideoHeight)) 
		{
          if (mSeekWhenPrepared != 0) {
            mMediaPlayer.seekTo(mSeekWhenPrepared);
          }
          if (mStartWhenPrepared) {
            mMediaPlayer.start();
          }
        }
      } 
      else 
      {
        Log.d("StretchedVideoView", "Couldn't get video size after prepare(): " + mVideoWidth + "/" + mVideoHeight);
       if (mStartWhenPrepared) 
       {
         mMediaPlayer.start();
       }
      }
    }
  };
  
  private MediaPlayer.OnCompletionListener mCompletionListener =
      new MediaPlayer.OnCompletionListener() 
  {
    public void onCompletion(MediaPlayer mp) 
    {
      if (mOnCompletionListener != null) 
      {
        mOnCompletionListener.onCompletion(mMediaPlayer);
      }
    }
  };
  
  public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) 
  {
    mOnPreparedListener = listener;
  }

  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) 
  {
    mOnCompletionListener = listener;
  }

  public void setOnErrorListener(MediaPlayer.OnErrorListener listener) 
  {
    mOnErrorListener = listener;
  }
  
  private MediaPlayer.OnErrorListener mErrorListener =
      new MediaPlayer.OnErrorListener() 
  {
    // Returns true in every case, which tells MediaPlayer the error was handled, so the completion
    // listener is not called after it.
    public boolean onError(MediaPlayer mp, int framework_err, int impl_err) 
    {
      Log.d("StretchedVideoView", "Error: " + framework_err + "," + impl_err);
      if (mOnErrorListener != null) 
      {
        if (mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err)) 
        {
          return true;
        }
      }
      return true;
    }
  };

  private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
      new MediaPlayer.OnBufferingUpdateListener() 
  {
    public void onBufferingUpdate(MediaPlayer mp, int percent) 
    {
      mCurrentBufferPercentage = percent;
    }
  };
  
  SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() 
  {
    // Applies a pending seek and starts playback once the player is prepared and the surface has
    // reached the display size.
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int w, int h) 
    {
      mSurfaceWidth = w;
      mSurfaceHeight = h;
      if (mIsPrepared &&  (mVideoWidth == w) && (mVideoHeight == h)) 
      {
        if (mSeekWhenPrepared != 0) {
          mMediaPlayer.seekTo(mSeekWhenPrepared);
        }
        mMediaPlayer.start();
      }
    }

    public void surfaceCreated(SurfaceHolder holder) 
    {
        openVideo();
    }

    // A later surfaceCreated reopens the source from the start unless a seek is pending.
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
      // after we return from this we can't use the surface any more
      if (mMediaPlayer != null)
      {
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
    }
  };
  
  /**
   * Without a prepared player, only records that playback should start.
   */
  public void start() 
  {
    if ((mMediaPlayer!= null) &&  mIsPrepared)
    {
      mMediaPlayer.start();
      mStartWhenPrepared = false;
    } 
    else
    {
      mStartWhenPrepared = true;
    }
  }

  /**
   * Clears the pending start flag even when nothing is playing yet.
   */
  public void pause() 
  {
    if ((mMediaPlayer != null) && mIsPrepared)
    {
        if (mMediaPlayer.isPlaying()) 
        {
          mMediaPlayer.pause();
        }
    }
    mStartWhenPrepared = false;
  }

  public int getDuration() 
  {
     if ((mMediaPlayer != null) &&  mIsPrepared)
    {
      return mMediaPlayer.getDuration();
    }

    // -1 means the duration is not known yet.
    return -1;
  }

  public int getCurrentPosition() 
  {
    if ((mMediaPlayer != null) &&  mIsPrepared)
    {
      return mMediaPlayer.getCurrentPosition();
    }
    return 0;
  }

  /**
   * Before preparation, the position is kept for the prepared or surfaceChanged callback.
   */
  public void seekTo(int msec) 
  {
    if ((mMediaPlayer != null) &&  mIsPrepared)
    {
      mMediaPlayer.seekTo(msec);
    } 
    else 
    {
      mSeekWhenPrepared = msec;
    }
  }

  public boolean isPlaying() 
  {
    if ((mMediaPlayer != null) &&  mIsPrepared)
    {
      return mMediaPlayer.isPlaying();
    }
    return false;
  }

  /**
   * The last percentage reported by the buffering listener, or 0 without a player.
   */
  public int getBufferPercentage() 
  {
    if (mMediaPlayer != null) {
      return mCurrentBufferPercentage;
    }
    return 0;
  }
}
