/*
 * Tests the offers catalog. openCatalog starts TestOfferActivity for a result; that screen shows
 * an unlock button for an itemId, or a coin field and button for a currency appId. Its result
 * reaches the engine as OnOfferInstalled with the item and value, and the catalog is available
 * only in debug offer mode. Each test calls launch first; end clears the static debug item and, if
 * a surface was given, stops the game thread so the next test starts clean.
 */
package com.telvinix.offers.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.telvinix.host.Host;
import com.telvinix.tools.Wrappers;
import com.telvinix.offers.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OffersManagerTest {
	private Activity game;
	/**
	 * Set only when launch gave a surface, so that end knows there is a game thread to stop.
	 */
	private boolean surfaced;

	/** Starts the game past its terms screens; with a surface the game thread runs. */
	private void launch(boolean surface) {
		game = Wrappers.start().get();
		if (surface) {
			Host.surface(game, 800, 480);
			surfaced = true;
		}
	}

	@After
	public void end() {
		// A static field would otherwise carry the item into the next test.
		OffersManager.mDebugItem = null;
		if (surfaced) {
			com.telvinix.sf.MainActivity.gameThread.stopGame();
			Host.waitForEngine("stop");
		}
	}

	private static Map<String, String> options(String key, String value, String isCurrency) {
		Map<String, String> options = new HashMap<String, String>();
		options.put(key, value);
		// isCurrency may be null, as the item test passes it.
		options.put("isCurrency", isCurrency);
		return options;
	}

	/** Opens the catalog and builds the screen the game activity started for a result. */
	private Activity openCatalog(Map<String, String> options) {
		OffersManager.openCatalog(options);
		// The screen may be started later than the call, hence the wait before it is read.
		Host.waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		return Robolectric.buildActivity(TestOfferActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
	}

	private void returnResult(Activity offer) {
		shadowOf(game).receiveResult(offer.getIntent(), shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
	}

	@Test
	public void unlockingAnItemReportsIt() {
		launch(true);
		Activity offer = openCatalog(options("itemId", "chapter2", null));
		assertEquals(View.VISIBLE, offer.findViewById(R.id.unlock_chapter_button).getVisibility());
		assertEquals(View.GONE, offer.findViewById(R.id.earn_coins_button).getVisibility());
		assertEquals(View.GONE, offer.findViewById(R.id.editText1).getVisibility());
		// A throwaway PopupMenu supplies a Menu, which is used to check that the options menu gets
		// its settings item.
		Menu menu = new PopupMenu(offer, offer.findViewById(R.id.editText1)).getMenu();
		assertTrue(offer.onCreateOptionsMenu(menu) && menu.findItem(R.id.action_settings) != null);

		offer.findViewById(R.id.unlock_chapter_button).performClick();
		assertTrue(offer.isFinishing());
		returnResult(offer);
		Host.waitForEngine("OnOfferInstalled item=chapter2 value=1.0");
		assertEquals("Getting 'chapter2'", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void earningCoinsReportsTheNumberTyped() {
		launch(true);
		Activity left = openCatalog(options("appId", "app.coins", "true"));
		// Backing out returns nothing to the engine, as the count of one at the end shows.
		left.onBackPressed();
		returnResult(left);

		Activity offer = openCatalog(options("appId", "app.coins", "true"));
		assertEquals(View.GONE, offer.findViewById(R.id.unlock_chapter_button).getVisibility());
		assertEquals(View.VISIBLE, offer.findViewById(R.id.editText1).getVisibility());
		offer.findViewById(R.id.earn_coins_button).performClick();
		// An empty field keeps the screen open and shows a toast instead.
		assertFalse(offer.isFinishing());
		assertEquals("Не указано желаемое количество валюты", ShadowToast.getTextOfLatestToast());

		((EditText) offer.findViewById(R.id.editText1)).setText("12");
		offer.findViewById(R.id.earn_coins_button).performClick();
		returnResult(offer);
		// The typed 12 arrives as the value 12.0.
		Host.waitForEngine("OnOfferInstalled item=app.coins value=12.0");
		assertEquals(1, ShadowLog.getLogsForTag(Host.ENGINE).stream().filter(item -> item.msg.startsWith("OnOfferInstalled")).count());
	}

	@Test
	public void catalogIsAvailableInDebugModeOnly() {
		launch(false);
		// Debug offer mode is on when the test starts.
		assertTrue(OffersManager.isAvailable(new HashMap<String, String>()));
		OffersManager.toggleDebugOffers(false);
		try {
			assertFalse(OffersManager.isAvailable(new HashMap<String, String>()));
			OffersManager.openCatalog(options("itemId", "chapter2", null));
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(game).getNextStartedActivityForResult());
		} finally {
			// Done in finally so that a failed assert does not leave debug mode off for later
			// tests.
			OffersManager.toggleDebugOffers(true);
		}
	}
}
