/*
 * Checks ImageHolder's sources in order. Once showMoreApps has stored the list's images in the
 * external cache, a request is answered at once from memory. With the server stopped and memory
 * cleared, the request is answered later from the disk file. An image that was never cached fails.
 */
package com.welberex.marketing.moregames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.telvinix.alawarmarketing.WelberexMarketingWrapper;
import com.telvinix.host.Host;
import com.telvinix.tools.Wrappers;
import com.telvinix.integration.IntegrationApplication;
import com.welberex.marketing.server.GamesServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageHolderTest {
	private static final String ICON = "https://games.example/images/running.png";

	/** The answers to one request: a Bitmap or "failed". */
	private static List<Object> get(String url) {
		// A memory hit is in the list when get returns; a disk or network answer is added later by
		// the callback.
		final List<Object> answers = new ArrayList<Object>();
		ImageHolder.getInstance().getImage(url, new ImageHolder.OnImageReadyCallback() {
			@Override
			public void onReady(Bitmap image) {
				answers.add(image);
			}

			@Override
			public void OnFail() {
				answers.add("failed");
			}
		});
		return answers;
	}

	@Test
	public void imagesComeFromMemoryThenFromDiskAndAFailedDownloadFails() {
		Context app = RuntimeEnvironment.getApplication();
		GamesServer.start().reset();
		// Clearing first keeps images from earlier tests out of memory.
		ImageHolder.getInstance().clearCache();
		Activity game = Wrappers.start().get();
		((IntegrationApplication) app).getTools().getWrapperInstance(WelberexMarketingWrapper.class).showMoreApps();
		Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		// The disk copy of ICON that the later request must read.
		Host.waitFor(() -> new File(app.getExternalCacheDir(), "moregamescache/running.png").exists());

		List<Object> fromMemory = get(ICON);
		assertNotNull(fromMemory.get(0));

		GamesServer.stop();
		ImageHolder.getInstance().clearCache();
		List<Object> fromDisk = get(ICON);
		// Empty right after the call, so the disk read is asynchronous, unlike the memory hit
		// above.
		assertEquals(0, fromDisk.size());
		Host.waitFor(() -> !fromDisk.isEmpty());
		assertNotNull((Bitmap) fromDisk.get(0));
		// The first request was answered once only.
		assertEquals(1, fromMemory.size());

		// With the server stopped and nothing cached, this image can only fail.
		List<Object> missing = get("https://games.example/images/unknown.png");
		Host.waitFor(() -> !missing.isEmpty());
		assertEquals("failed", missing.get(0));
	}
}
