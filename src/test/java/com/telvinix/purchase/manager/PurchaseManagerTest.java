/*
 * Tests the purchase manager against a fake store. It covers product info sent to the engine at
 * start, buys that fail unless the store is told to pay the next one, owned items that can't be
 * bought again until consumed, debug buys and a missing billing service. A listener collects each
 * PurchaseMessage. end removes it, turns debug purchasing off and stops the game thread, so every
 * test must call launch, which waits for runGame and, when asked, for the product info of both
 * SKUs.
 */
package com.telvinix.purchase.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.telvinix.host.Host;
import com.telvinix.tools.Wrappers;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.googlev3.GoogleV3Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
	private static final String FULL = "com.telvinix.game.full_version";
	private static final String COINS = "com.telvinix.game.coins_100";
	/**
	 * This SKU is added at run time by queryPurchaseInfo rather than being configured.
	 */
	private static final String TEST_SKU = "android.test.purchased";

	private Activity game;
	/**
	 * Filled by the listener, one message per completed operation.
	 */
	private final List<PurchaseMessage> messages = new ArrayList<PurchaseMessage>();
	private final PurchaseOperationListener listener = new PurchaseOperationListener() {
		@Override
		public void OnPurchaseOperationComplete(PurchaseMessage message) {
			messages.add(message);
		}
	};

	/** Starts the game past its terms screens, gives it a surface and waits for the store's answer. */
	private void launch(boolean storeAnswers) {
		game = Wrappers.start().get();
		PurchaseManager.addPurchaseListener(listener);
		Host.surface(game, 800, 480);
		Host.waitForEngine("runGame 800x480");
		if (storeAnswers) {
			// Waits until both SKUs have product info; the sum of the two counts reaches 2 only
			// then.
			Host.waitFor(() -> engineSaid("ResponseProductInfo sku=" + FULL).size() + engineSaid("ResponseProductInfo sku=" + COINS).size() == 2);
		}
	}

	@After
	public void end() {
		PurchaseManager.removePurchaseListener(listener);
		PurchaseManager.toggleDebugPurchase(false);
		com.telvinix.sf.MainActivity.gameThread.stopGame();
		Host.waitForEngine("stop");
	}

	private static List<String> engineSaid(String prefix) {
		return ShadowLog.getLogsForTag(Host.ENGINE).stream().map(item -> item.msg)
				.filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
	}

	private static String productInfo(String sku, String price, String priceAmount) {
		Map<String, String> product = new HashMap<String, String>();
		product.put("purchaseId", sku);
		product.put("price", price);
		product.put("priceAmount", priceAmount);
		// Rebuilds the exact line the engine logs, where params is the map's string form.
		return "ResponseProductInfo sku=" + sku + " params=" + product;
	}

	private void buy(String sku) {
		PurchaseManager.unlock(Collections.singletonMap("purchaseId", sku));
		// Host.checkout then answers the store's purchase flow for the game.
		Host.checkout(game);
	}

	@Test
	public void startDescribesTheSkusOfBillingXml() {
		launch(true);
		assertTrue(Host.engineSaid(productInfo(FULL, "0.99", "0.99EUR")));
		// The displayed price keeps the store's comma, while priceAmount uses a dot plus the
		// currency code.
		assertTrue(Host.engineSaid(productInfo(COINS, "1234,56", "1234.56RUB")));
	}

	@Test
	public void unpaidBuyFailsWithTheStoresCode() {
		launch(true);
		// An empty map has no purchaseId, so no store request is sent.
		PurchaseManager.unlock(new HashMap<String, String>());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(game).getLastIntentSenderRequest());

		buy(FULL);
		// Without payNextPurchase, the store declines with error 1 and an empty sku.
		Host.waitForEngine("OnFail sku= error=1");
		assertEquals(1, messages.size());
		assertFalse(PurchaseManager.isPurchased(FULL));
	}

	@Test
	public void paidBuySucceedsAndIsOwned() {
		launch(true);
		Host.store.payNextPurchase();
		PurchaseManager.purchaseCurrency(Collections.singletonMap("purchaseId", FULL));
		Host.checkout(game);
		Host.waitForEngine("OnSuccessfull sku=" + FULL);
		assertEquals(1, messages.size());
		assertTrue(PurchaseManager.isPurchased(FULL));

		PurchaseManager.unlock(Collections.singletonMap("purchaseId", FULL));
		// Buying an item that is already owned fails with error 7.
		Host.waitForEngine("OnFail sku= error=7");
		PurchaseManager.refreshPurchasesInfo();
		// A refresh reports the owned item to the engine.
		Host.waitForEngine("OnAlreadyPurchased sku=" + FULL);
	}

	@Test
	public void consumeMakesThePurchaseAvailableAgain() {
		launch(true);
		Host.store.payNextPurchase();
		buy(FULL);
		assertTrue(PurchaseManager.isPurchased(FULL));

		PurchaseManager.consume(COINS);
		PurchaseManager.consume(FULL);
		// Consuming takes effect later, so the test waits until FULL is no longer owned.
		Host.waitFor(() -> !PurchaseManager.isPurchased(FULL));
		buy(FULL);
		// The next buy reaches the store again, which declines it as unpaid.
		Host.waitForEngine("OnFail sku= error=1");
	}

	@Test
	public void debugBuysMapBackToTheIdsAskedFor() {
		launch(true);
		PurchaseManager.toggleDebugPurchase(true);
		buy(FULL);
		Host.store.payNextPurchase();
		buy(COINS);
		Host.waitForEngine("OnSuccessfull sku=" + COINS);
		List<String> results = engineSaid("OnFail");
		results.addAll(engineSaid("OnSuccessfull"));
		// The unpaid FULL fails and the paid COINS succeeds, each reported under the id that was
		// asked for.
		assertEquals(Arrays.asList("OnFail sku=" + FULL + " error=1", "OnSuccessfull sku=" + COINS), results);
		assertTrue(PurchaseManager.isPurchased(FULL));
	}

	@Test
	public void queryPurchaseInfoAddsTheSkuAndGoToShopReachesTheEngine() {
		launch(true);
		PurchaseManager.queryPurchaseInfo(TEST_SKU);
		PurchaseManager.refreshPurchasesInfo();
		Host.waitForEngine(productInfo(TEST_SKU, "0.99", "0.99USD"));
		PurchaseManager.goToShop();
		Host.waitForEngine("goToShop");
		// Removes the added SKU from the shared container so it does not reach other tests.
		GoogleV3Purchase.instance.mSkuContainer.remove(TEST_SKU);
	}

	@Test
	public void buyWithoutTheStoreFailsInsteadOfCrashing() {
		// Binding to billing fails, so launch is told not to wait for product info.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		launch(false);
		PurchaseManager.unlock(Collections.singletonMap("purchaseId", FULL));
		// A buy without the billing service is reported as error 3.
		Host.waitForEngine("OnFail sku= error=3");
	}
}
