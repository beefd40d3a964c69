/*
 * Sends SAVE and RESTORE broadcasts to the app and checks the files they copy. Saves live under
 * filesDir/saves. SAVE copies the whole tree, subfolders included, into a new folder named by 14
 * digits. That folder goes under the "path" extra or, without one, under the external files
 * folder. RESTORE with a path copies that backup back, and without one the saves are left as they
 * are. send idles the main looper, so the receiver has run before each assert.
 */
package com.telvinix.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveIntentsReceiverTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void saveCopiesSavesIntoATimestampFolderAndRestoreWithAPathCopiesThemBack() throws IOException {
		File saves = new File(app.getFilesDir(), "saves");
		write(new File(saves, "slot1.sav"), "level 3");
		write(new File(saves, "profile/player.dat"), "anna");
		File backups = new File(app.getCacheDir(), "backups");

		send(new Intent("com.telvinix.SAVE").putExtra("path", backups.getPath()));
		File backup = backup(backups);
		assertEquals("level 3", read(new File(backup, "slot1.sav")));
		assertEquals("anna", read(new File(backup, "profile/player.dat")));
		// Without a path the backup goes to the external files folder.
		send(new Intent("com.telvinix.SAVE"));
		assertEquals("level 3", read(new File(backup(app.getExternalFilesDir(null)), "slot1.sav")));

		write(new File(saves, "slot1.sav"), "level 9");
		// Without a path, RESTORE leaves the newer level 9 in place.
		send(new Intent("com.telvinix.RESTORE"));
		assertEquals("level 9", read(new File(saves, "slot1.sav")));
		send(new Intent("com.telvinix.RESTORE").putExtra("path", backup.getPath()));
		assertEquals("level 3", read(new File(saves, "slot1.sav")));
	}

	@Test
	public void savesTwelveHoursApartKeepTwoFolders() throws IOException {
		write(new File(app.getFilesDir(), "saves/slot1.sav"), "level 3");
		File backups = new File(app.getCacheDir(), "backups");
		TimeZone zone = TimeZone.getDefault();
		// Two zones 12 hours apart on the same local day, whatever the hour now.
		boolean morning = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY) < 12;
		try {
			TimeZone.setDefault(TimeZone.getTimeZone(morning ? "GMT" : "GMT-12:00"));
			send(new Intent("com.telvinix.SAVE").putExtra("path", backups.getPath()));
			TimeZone.setDefault(TimeZone.getTimeZone(morning ? "GMT+12:00" : "GMT"));
			send(new Intent("com.telvinix.SAVE").putExtra("path", backups.getPath()));
		} finally {
			// The default zone is JVM-wide, so it is restored even if a send throws.
			TimeZone.setDefault(zone);
		}
		// Two folders on one local day show that the folder name changes within a day.
		assertEquals(2, backups.list().length);
	}

	private void send(Intent intent) {
		// Limits the broadcast to this app's package.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File backup(File dir) {
		// Only folders named by exactly 14 digits count, and there must be one.
		File[] backups = dir.listFiles(file -> file.getName().matches("\\d{14}"));
		assertEquals(1, backups.length);
		return backups[0];
	}

	private static void write(File file, String text) throws IOException {
		// Creates nested folders such as profile before the write.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	private static String read(File file) throws IOException {
		// The path is the failure message, so a missing file is named.
		assertTrue(file.getPath(), file.isFile());
		return new String(Files.readAllBytes(file.toPath()));
	}
}
