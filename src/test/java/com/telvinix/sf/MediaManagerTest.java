/*
 * Exercises MediaManager video and music against Robolectric's MediaPlayer shadow. Each test
 * registers media info for the data source the player will open: a file path, or "fd@offset" for
 * file descriptors. It then triggers playback and runs the main looper, so posted UI work runs and
 * playback time advances. While a video plays, the activity's frame holds two children, the hidden
 * game view and a StretchedVideoView. Afterwards only the visible game view should remain. The
 * static video state and view are reset before each test because they outlive any activity.
 */
package com.telvinix.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {
	private ActivityController<com.telvinix.game.MainActivity> game;
	/**
	 * The external files folder, where the tests write videos, music and game.pack.
	 */
	private File files;

	@Before
	public void start() {
		game = Play.start();
		files = game.get().getExternalFilesDir(null);
		// Descriptor sources are keyed by their offset only, so a registered "fd@16" matches any
		// descriptor opened at offset 16.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		MediaManager.sVideoState = MediaManager.VIDEO_STATE_STOPPED;
		// sVideoView is static, and a view left from an earlier test would belong to a dead
		// activity.
		ReflectionHelpers.setStaticField(MediaManager.class, "sVideoView", null);
	}

	@Test
	public void videoFromAFileCoversTheGameViewUntilItCompletes() throws IOException {
		File intro = write("intro.mp4", 64);
		// Duration 5000 ms, and preparation completes with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intro.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// In these tests, a name with offset -1 plays a file from the external files folder, while
		// an empty name with an offset and a length plays from game.pack.
		MediaManager.createVideo("intro.mp4", -1, 0);
		show();
		assertTrue(MediaManager.isVideoPlaying());
		assertEquals(5000, MediaManager.getVideoDuration());
		// After 1000 ms of looper time the position is 1000. 4000 more reach the 5000 ms duration,
		// so the video completes and the game view shows again.
		idleFor(1000);
		assertEquals(1000, MediaManager.getVideoTime());

		idleFor(4000);
		assertFalse(MediaManager.isVideoPlaying());
		assertEquals(1, frame().getChildCount());
		assertEquals(View.VISIBLE, frame().getChildAt(0).getVisibility());
	}

	@Test
	public void videoInTheGamePackKeepsItsPositionOverPauseUntilDestroyed() throws IOException {
		// 256 bytes, enough to cover offset 16 plus length 100.
		write("game.pack", 256);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("fd@16"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		MediaManager.createVideo("", 16, 100);
		StretchedVideoView video = show();
		idleFor(1000);

		game.pause();
		Play.destroyed(video);
		// 2000 ms pass while paused, yet the position after resume is still 1000, so paused time
		// is not played.
		idleFor(2000);
		game.resume();
		surface(video);
		assertEquals(1000, MediaManager.getVideoTime());
		assertTrue(MediaManager.isVideoPlaying());

		MediaManager.destroyVideo();
		// Runs the teardown that destroyVideo posts to the main thread.
		idleFor(0);
		assertFalse(MediaManager.isVideoPlaying());
		assertEquals(1, frame().getChildCount());
		assertEquals(View.VISIBLE, frame().getChildAt(0).getVisibility());
	}

	@Test
	public void aPlayerErrorWhilePreparingOrAMissingFileStopsTheVideoAndShowsTheGame() throws IOException {
		write("intro.mp4", 64);
		// A preparation delay of -1 keeps the shadow preparing, so the error below arrives while
		// it is still preparing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(files, "intro.mp4").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, -1));
		MediaManager.createVideo("intro.mp4", -1, 0);
		StretchedVideoView video = show();
		// The view's player is read by reflection so that its error listener can be fired.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(video, "mMediaPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertGameShowsAgain();

		// No game.pack is written in this test, so the pack video has no file behind it.
		MediaManager.createVideo("", 16, 100);
		show();
		assertGameShowsAgain();
	}

	@Test
	public void aVideoDestroyedWhilePreparingWakesTheWaitingGameThread() throws InterruptedException {
		// The video is destroyed before the looper has run, so it never prepares. A thread calling
		// isVideoPlaying parks (WAITING) and must be woken when the main looper runs the queued
		// work.
		MediaManager.createVideo("intro.mp4", -1, 0);
		MediaManager.destroyVideo();
		Thread engine = new Thread(MediaManager::isVideoPlaying);
		engine.start();
		// Spins until the thread has parked, so the looper runs only after it waits.
		while (engine.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		idleFor(0);
		engine.join(5000);
		assertFalse(engine.isAlive());
	}

	private void assertGameShowsAgain() {
		idleFor(0);
		assertEquals(1, frame().getChildCount());
		assertEquals(View.VISIBLE, frame().getChildAt(0).getVisibility());
		assertFalse(MediaManager.isVideoPlaying());
	}

	@Test
	public void musicComesFromAnAssetAFileOrTheGamePackAndAMissingFileGivesNull() throws IOException {
		// No game.pack exists yet, so music from the pack gives null.
		assertNull(MediaManager.createMusicfromGamePack(16, 100));

		ShadowMediaPlayer.MediaInfo song = new ShadowMediaPlayer.MediaInfo(3000, 0);
		// Asset music is opened through an asset file descriptor, so its start offset is the key
		// to register.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("fd@" + MainActivity.self().getAssets().openFd("music.wav").getStartOffset()), song);
		assertPrepared(MediaManager.createMusic("music.wav"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(write("theme.ogg", 64).getAbsolutePath()), song);
		write("game.pack", 256);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("fd@16"), song);
		assertPrepared(MediaManager.createMusic("theme.ogg"));
		assertPrepared(MediaManager.createMusicfromGamePack(16, 100));
	}

	/**
	 * Runs posted work, expects the video view added over the now invisible game view, and gives
	 * the video view its surface.
	 */
	private StretchedVideoView show() {
		idleFor(0);
		assertEquals(2, frame().getChildCount());
		assertEquals(View.INVISIBLE, frame().getChildAt(0).getVisibility());
		StretchedVideoView video = (StretchedVideoView) frame().getChildAt(1);
		surface(video);
		return video;
	}

	private void surface(StretchedVideoView video) {
		Play.created(video);
		// Sized to the screen from MainActivity.metrics, which the started game has filled in.
		Play.holder(video).emitSurfaceChanged(PixelFormat.RGBA_8888, MainActivity.metrics.widthPixels, MainActivity.metrics.heightPixels);
		idleFor(0);
	}

	private FrameLayout frame() {
		return (FrameLayout) game.get().getView();
	}

	/**
	 * Zero-filled; only the file's existence and size matter to these tests.
	 */
	private File write(String name, int size) throws IOException {
		File file = new File(files, name);
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void assertPrepared(MediaPlayer player) {
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
	}
}
