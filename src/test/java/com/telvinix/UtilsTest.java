/*
 * Exercises two failure paths of Utils: an asset that isn't packaged gives -1, and a plain text
 * file read as an image gives null.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void aMissingAssetGivesMinusOneAndAFileThatIsNoImageGivesNull() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertEquals(-1, Utils.getAssetsFileValue("missing.txt", activity));

		// Robolectric's bitmap factory would otherwise accept any bytes as an image, and the null
		// result could never appear.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File text = new File(activity.getFilesDir(), "notes.txt");
		Files.write(text.toPath(), "no image".getBytes("UTF-8"));
		assertNull(Utils.getImageData(text.getAbsolutePath(), activity));
	}
}
