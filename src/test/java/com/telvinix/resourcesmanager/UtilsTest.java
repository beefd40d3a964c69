/*
 * Checks two Utils helpers in a Robolectric activity: removeAllFiles clears a folder except for
 * the files passed to keep, and getAssetsFileValue gives -1 for an asset name the app does not
 * ship.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void filesToSaveStayAndAMissingAssetGivesMinusOne() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		File dir = new File(activity.getFilesDir(), "downloads");
		File pack = new File(dir, "main.obb");
		File patch = new File(dir, "patch.obb");
		File old = new File(dir, "old.tmp");
		// mkdirs returns false when the folder already exists, so all four calls must succeed for
		// the setup to count.
		assertTrue(dir.mkdirs() && pack.createNewFile() && patch.createNewFile() && old.createNewFile());
		// The keep list holds main.obb and patch.obb, so old.tmp is the only file that should go.
		Utils.removeAllFiles(dir, new File[] { pack, patch });
		assertTrue(pack.exists() && patch.exists());
		assertFalse(old.exists());

		assertEquals(-1, Utils.getAssetsFileValue("missing.txt", activity));
	}
}
