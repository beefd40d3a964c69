/*
 * Checks, under Robolectric, that SFclass.init unpacks an asset archive into the external files
 * directory only when the number it gets differs from the one recorded in a sibling .value file.
 * It also checks that an absent asset leaves no record.
 */
package com.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvinix.host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SFclassTest {
	@Test
	public void unpacksTheArchiveOncePerValue() throws IOException {
		Activity activity = Host.launch().get();
		File dir = activity.getExternalFilesDir(null);
		File level = new File(dir, "data/level1.txt");
		File value = new File(dir, "data.zip.value");
		assertTrue(level.isFile());
		assertFalse(new File(dir, "data.zip").exists());
		assertEquals("0", new String(Files.readAllBytes(value.toPath())));

		assertTrue(level.delete());
		// The value 0 matches the recorded one, so nothing is unpacked and the deleted file stays
		// missing.
		SFclass.init(activity, "data.zip", 0);
		assertFalse(level.exists());
		// A new value 2 unpacks again and overwrites the record.
		SFclass.init(activity, "data.zip", 2);
		assertTrue(level.isFile());
		assertEquals("2", new String(Files.readAllBytes(value.toPath())));

		SFclass.init(activity, "missing.zip", 1);
		assertFalse(new File(dir, "missing.zip.value").exists());
	}
}
