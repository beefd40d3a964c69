/*
 * Checks what the game thread and the activity provide: screen size and folders, dialogs and links
 * posted to the main thread, the saves folder, expansion file lookup, the device id and the error
 * dialog. Game thread values are compared with what the activity reports itself. AlertDialog
 * checks read the latest dialog from the shadow after the main looper has run.
 */
package com.telvinix.sf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.telvinix.host.Host;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	@Test
	public void gameThreadAnswersTheEngineAndStopGameEndsIt() {
		com.telvinix.game.MainActivity activity = Play.running().get();
		GameThread thread = MainActivity.gameThread;
		// The size from the 800x480 surface that Play.running supplies.
		assertArrayEquals(new int[] { 800, 480 }, thread.getScreenSize());
		assertEquals(activity.getFilesDir().getAbsolutePath(), thread.getFilesDir());
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), thread.getExternalsFilesDir());
		assertEquals(activity.getPackageResourcePath(), thread.getResourcesPackagePath());
		assertEquals(Locale.getDefault().getLanguage(), thread.getSystemLanguage());

		thread.showMessage("Level", "Well done");
		thread.showLink("https://example.com/more");
		// showMessage and showLink post their work, and idling runs it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Level", shadowOf(dialog).getTitle().toString());
		assertEquals("Well done", shadowOf(dialog).getMessage().toString());
		// Other activities may have been started earlier, so intents are skipped until the
		// ACTION_VIEW one.
		Intent link = shadowOf(activity).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(link.getAction())) {
			link = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(Uri.parse("https://example.com/more"), link.getData());

		Play.end();
		// Ending the game finishes the activity and lets the game thread log its exit.
		assertTrue(activity.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("GameThread").stream().anyMatch(item -> item.msg.equals("game thread exited")));
	}

	@Test
	public void activityFindsSavesExpansionFilesAndTheUserIdAndPostsToTheMainThread() throws IOException {
		MainActivity activity = Play.start().get();
		String saves = activity.getSavesFileDir();
		// Ends with a slash, and the folder is created by the lookup.
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/saves/", saves);
		assertTrue(new File(saves).isDirectory());

		// With no expansion files present both lookups give an empty string.
		assertEquals("", MainActivity.getMainExpansionFileName());
		assertEquals("", MainActivity.getPatchExpansionFileName());
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName());
		// Files are found in Android/obb/<package>, named main.3 or patch.4 plus the package.
		// Creating the main file does not make the patch lookup succeed.
		assertTrue(new File(obb, "main.3." + activity.getPackageName() + ".obb").createNewFile());
		assertEquals(obb.getPath() + "/main.3." + activity.getPackageName() + ".obb", MainActivity.getMainExpansionFileName());
		assertEquals("", MainActivity.getPatchExpansionFileName());
		assertTrue(new File(obb, "patch.4." + activity.getPackageName() + ".obb").createNewFile());
		assertEquals(obb.getPath() + "/patch.4." + activity.getPackageName() + ".obb", MainActivity.getPatchExpansionFileName());

		// The user id is read from Settings.Secure.ANDROID_ID.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
		assertEquals("5f3a9c", activity.getUniqueUserId());

		// An array, so the lambda can set the flag.
		boolean[] ran = { false };
		MainActivity.post(() -> ran[0] = true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran[0]);
	}

	@Test
	public void errorDialogCancelFinishesAndWithExitOffersOk() {
		MainActivity activity = Play.start().get();
		activity.onError("Out of memory");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Out of memory", shadowOf(dialog).getMessage().toString());
		// Cancelling the error dialog finishes the activity.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// With the exit flag the dialog offers an OK button.
		activity.onError("Sorry, your device is no longer supported!", true);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("Error", shadowOf(exit).getTitle().toString());
		assertEquals("OK", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
