package com.telvinix.sf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaManager {

	public static final int VIDEO_STATE_STOPPED = 1;
	public static final int VIDEO_STATE_PREPARING = 2;
	public static final int VIDEO_STATE_PLAYING = 3;
	public static final int VIDEO_STATE_PAUSED = 4;
	public static int sVideoState = VIDEO_STATE_STOPPED;
	private static StretchedVideoView sVideoView = null;
	private static int sSeekPos;
	private static Object sLock = new Object();

	private static final class VideoViewOnCompletion implements MediaPlayer.OnCompletionListener {
		public void onCompletion(MediaPlayer player) {
			releaseVideoPlayer();
		}
	}

	private static final class VideoViewOnPrepared implements MediaPlayer.OnPreparedListener {
		public void onPrepared(MediaPlayer player) {
			synchronized (sLock) {
				if (MediaManager.sVideoState != VIDEO_STATE_PREPARING) {
					return;
				}
				MediaManager.sVideoState = VIDEO_STATE_PLAYING;
				sLock.notifyAll();
			}
		}
	}

	private static final class VideoViewOnPreparedError implements MediaPlayer.OnErrorListener {
		public boolean onError(MediaPlayer player, int what, int extra) {
			synchronized (sLock) {
				if (MediaManager.sVideoState != VIDEO_STATE_PREPARING) {
					return false;
				}
				releaseVideoPlayer();
				sLock.notifyAll();
				return false;
			}
		}
	}

	public static void setGlobalVideoVolume(float volume)
	{
		StretchedVideoView.setGlobalVolume(volume);
	}
	public static MediaPlayer createMusic(String assetname)
	{
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = null;
			try {
				afd = MainActivity.self().getAssets().openFd(assetname);
			} catch (IOException e) {
			}
			if(afd!=null)
			{
				try {
					player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());			
				} finally {
					afd.close();
				}
			}
			else
			{
				File rootDir = MainActivity.self().getExternalFilesDir();

				if(rootDir!=null)
				{
					File f=new File(rootDir,assetname);
					player.setDataSource(f.getAbsolutePath());			
				}
			}

			player.prepare();
			return player;
		} catch (Exception e) {
			Log.e("sf",e.getMessage());
			player.reset();
			player.release();
		}

		return null;
	}
	public static MediaPlayer createMusicfromGamePack(int offset,int length)
	{
		MediaPlayer player = new MediaPlayer();
		try {

			File rootDir = MainActivity.self().getExternalFilesDir();
			File f=new File(rootDir,"game.pack");			
			FileInputStream inputStream = new FileInputStream(f);
			try {
				player.setDataSource(inputStream.getFD(), offset, length);	
			} finally {
				inputStream.close();
			}
			player.prepare();
			return player;
		} catch (Exception e) {
			Log.e("sf",e.getMessage());
			player.reset();
			player.release();
		}

		return null;
	}
	/**
	 * Begins playing a movie.
	 * 
	 * @param path
	 *            The path to the movie file.
	 */
	public static void createVideo(final String path,int offset,int size)
	{
		synchronized (sLock) {
			sVideoState = VIDEO_STATE_PREPARING;
			MainActivity.post(new Runnable() {
				public void run() {
					synchronized (sLock) {
						if (sVideoState == VIDEO_STATE_STOPPED) {
							return;
						}
						if (sVideoView != null) {
							sVideoView.stopPlayback();
						}
						if (sVideoView == null) {
							sVideoView = new StretchedVideoView(MainActivity.self());
						}

						MainActivity.self().addVideoView(sVideoView);
						sVideoView.setOnPreparedListener(new VideoViewOnPrepared());
						sVideoView.setOnCompletionListener(
								new VideoViewOnCompletion());
						sVideoView.setOnErrorListener(
								new VideoViewOnPreparedError());
						sVideoView.setVideoPath(path,offset,size);
						sVideoView.start();
					}
				}
			});
		}
	}

	/**
	 * Stops any video playback and removes the movie view.
	 */
	public static void destroyVideo() {
		MainActivity.post(new Runnable() {
			public void run() {
				releaseVideoPlayer();

			}});
	}

	/**
	 * Returns the duration of the movie currently playing or waits until it is
	 * known.
	 * 
	 * @return The duration of the video currently playing.
	 */
	public static int getVideoDuration() {
		synchronized (sLock) {
			waitForVideo();
			int duration = 0;
			if (sVideoView != null) {
				duration = sVideoView.getDuration();
			}
			return duration;
		}
	}

	/**
	 * Returns the current position of the movie currently playing or waits
	 * until it is known.
	 * 
	 * @return The current position of the video currently playing.
	 */
	public static int getVideoTime() {
		synchronized (sLock) {
			waitForVideo();
			int time = 0;
			if (sVideoView != null) {
				time = sVideoView.getCurrentPosition();
			}
			return time;
		}
	}

	/**
	 * Returns the play state of the movie currently playing or waits until it
	 * is known.
	 * 
	 * @return True if the movie is currently playing, false if not.
	 */
	public static boolean isVideoPlaying() {
		synchronized (sLock) {
			waitForVideo();
			return sVideoState == VIDEO_STATE_PLAYING;
		}
	}

	/**
	 * Pauses any video playback when the activity is paused.
	 */
	public static void onPause() {
		synchronized (sLock) {
			if (sVideoView != null) {
				if (sVideoState == VIDEO_STATE_PLAYING) {
					// Remember the position so playback can resume from it:
					sVideoState = VIDEO_STATE_PAUSED;
					sSeekPos = sVideoView.getCurrentPosition();
				} else if (sVideoState == VIDEO_STATE_PREPARING) {
					sVideoState = VIDEO_STATE_STOPPED;
					sVideoView.pause();
					sLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Restarts any video playback when the activity is resumed.
	 */
	public static void onResume() {
		synchronized (sLock) {
			if ((sVideoView != null) && (sVideoState == VIDEO_STATE_PAUSED))
			{
				sVideoView.seekTo(sSeekPos);
				sVideoView.start();
				sVideoState = VIDEO_STATE_PLAYING;
			}
		}
	}

	/**
	 * Blocks and waits until the video player is initialized.
	 */
	private static void waitForVideo() {
		while (sVideoState == VIDEO_STATE_PREPARING) {
			try {
				MainActivity.gameThread.handleEvents();
				sLock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Wakes threads waiting for the video while it is still preparing.
	 */
	static void pumpEventsIfPreparing() {
		synchronized (sLock) {
			if (sVideoState == VIDEO_STATE_PREPARING) {
				sLock.notifyAll();
			}
		}
	}

	private static void releaseVideoPlayer() {
		synchronized (sLock) {
			if (sVideoState == VIDEO_STATE_STOPPED) {
				return;
			}
			if (sVideoView != null) {
				MainActivity.self().removeVideoView(sVideoView);
				sVideoView.stopPlayback();
				sSeekPos = 0;
				sVideoView = null;
			}
			sVideoState = VIDEO_STATE_STOPPED;
			// Wakes a thread that waits for the video to prepare.
			sLock.notifyAll();
		}
	}

}
