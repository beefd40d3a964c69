/*
 * Runs Google Play in-app billing through the static IabHelper and the singleton instance. init
 * starts helper setup, and a successful setup triggers an inventory query; its listener caches
 * purchases, reports skus that are already owned and sends price info for each sku. unlock starts
 * a purchase flow whose result comes back through handleActivityResult to the purchase listener,
 * while consume makes a sku available again. Each sku's state is stored locally in shared
 * preferences, which is what isPurchased reads. In debug mode every store call uses the test sku,
 * and the real ids wait in a FIFO queue.
 */
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GoogleV3Purchase extends AndroidPurchase {
	private static final String TAG = "StargazeBillingV3Wrapper";
	
	private static final String PARAMETER_PUBLIC_KEY = "public_key";
	
	private static final String PURCHASING_STATES = "PurchasingStates";
	private static final String TEST_SKU = "android.test.purchased";
	/**
	 * Set by init and cleared by onDestroy; every billing call goes through it, so init must run
	 * before unlock, consume or refresh.
	 */
	private static IabHelper sHelper;
	
	private static Inventory sInventory;
	/**
	 * Holds the latest Purchase per sku. Each inventory query replaces it, and each successful
	 * purchase adds to it; consume looks its Purchase up here.
	 */
	private static Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();
	/**
	 * Used in debug mode only: real product ids are queued in the order purchases start, and each
	 * reported result polls one. Results are therefore matched to ids in start order.
	 */
	private static LinkedList<String> sStackDebugSkus = new LinkedList<String>();
	
	/** Request code for purchase flow. It can be whatever. */
	static final int RC_REQUEST = 12379;
	
	public static final GoogleV3Purchase instance = new GoogleV3Purchase();

	private GoogleV3Purchase() {
	}
	
	@Override
	public void init(Map<String, String> config) {
		// A null config returns before setup, so the helper is never created.
		if (config == null) return;
		init(sActivity, findParameter(config, PARAMETER_PUBLIC_KEY));
	}

	private void init(Activity activity, String publicKey) {
		this.sActivity = activity;
		sHelper = new IabHelper(this.sActivity, publicKey);
		sHelper.enableDebugLogging(true);
		
		// Setup finishes asynchronously, and the inventory is refreshed only when it succeeds.
		sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					Log.d(TAG, "Setup finished successfully.");
					refreshPurchasesInfo();
				} else {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
				}
			}
		});
	}
	
	private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener =
			new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			
			// On any failure the previous cache and inventory stay as they were.
			if (result == null || inventory == null || result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			
			sPurchases.clear();
			sPurchases.putAll(inventory.mPurchaseMap);
			sInventory = inventory;
			
			// For each sku, if already purchased, notify that sku already purchased
			for (String sku : inventory.mSkuMap.keySet()) { 
				if (inventory.hasPurchase(sku)) {
					instance.onAlreadyPurchased(sku);
				}
			}
			
			// For each sku, we should get expected and real prices for all purchases
			SkuDetails skuDetail = null;
			// Price info is sent for every sku that has details, whether owned or not;
			// processResoponsePurchaseInfo reads sInventory, which is set just above.
			for (int i = 0; i < sInventory.getAllSkus().size(); ++i) {
				skuDetail = sInventory.getAllSkus().get(i);
				if (skuDetail != null) {
					processResoponsePurchaseInfo(skuDetail.getSku());
				}
			}
			
			Log.d(TAG, "Inventory successfully refreshed");
		}
	};
	
	private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener
		= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			
			final PurchaseMessage msg = buildPurchaseMessage(result, purchase);
			
			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				// The failure path passes an empty sku; in debug mode purchaseFailed replaces it
				// with the next queued id.
				instance.purchaseFailed("", result.getResponse(), msg);
				return;
			} else if (result.isSuccess()) {
				Log.d(TAG, "Purchase successful.");
				
				final String sku = purchase.getSku();
				sPurchases.put(sku, purchase);
				instance.purchaseSuccessfull(sku, msg);
				return;
			}
		}
	};
	
	private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener =
		    new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess()) {
				// Only a successful consume sets the sku back to AVAILABLE; otherwise its stored
				// state stays PURCHASED.
				instance.changePurchaseState(purchase.getSku(), PurchaseStates.AVAILABLE.ordinal());
			}	
			Log.d(TAG, "End consumption flow.");
		}
	};
	
	@Override
	public void unlock(Map<String, String> parameters) {
		if (parameters == null || parameters.size() == 0 || parameters.get("purchaseId") == null) {
			Log.e(TAG, "Can't find purchase id, cancel IAP flow.");
			return;
		}
		startPurchase(parameters.get("purchaseId"));
	}

	@Override
	public void purchaseCurrency(Map<String, String> parameters) {
		unlock(parameters);
	}

	/**
	 * @param pid
	 *			the id of the previously unlocked product
	 * @return true if purchase is done
	 */
	@Override
	public boolean isPurchased(String pid) {
		// The state comes from shared preferences, not from the store, so it shows the last result
		// recorded on this device.
		final String sku = (sIsDebug) ? TEST_SKU : pid;
		return (readPurchaseState(sku) == PurchaseStates.PURCHASED.ordinal());
	}

	/**
	 * @param sku
	 *			the id of the previously purchased product
	 */
	@Override
	public void consume(String sku) {
		String realSku = sku;
		if (sIsDebug) {
			realSku = TEST_SKU;
		}
		
		final Purchase purchase = sPurchases.get(realSku);
		
		// With no cached Purchase from an inventory query or a purchase result, the call does
		// nothing.
		if (purchase == null) {
			return;
		}
		
		if (readPurchaseState(realSku) == PurchaseStates.PURCHASED.ordinal()) {
			final String usedSku = realSku;
			final BillingAsyncOperation op = new BillingAsyncOperation() {
				@Override
				public void doTry() {
					sHelper.consumeAsync(purchase, sConsumeFinishedListener);
				}
	
				@Override
				public void doCatch() {
					// Re-enters consume, which checks the state again; if consumeAsync throws
					// again, another delayed retry is scheduled.
					consume(usedSku);
				}
			};
			startBillingAsyncOperation(op);
		}
	}
	
	private static void processResoponsePurchaseInfo(String sku) {
		// first get the price of the necessary sku
		if (sInventory == null) {
			Log.d(TAG, "Inventory is null!");
			return;
		}
		
		final SkuDetails skuDetails = sInventory.getSkuDetails(sku);
		if (skuDetails != null) {
			final String sPrice = skuDetails.getPrice();
			// Splits the formatted price into leading symbol, number and suffix, and keeps only
			// the number. "$1.99" gives "1.99", and "1 234,56 RUB" gives "1234,56" once spaces are
			// removed.
			final Pattern pattern = Pattern.compile("([^0-9]*)([0-9\\s]+[\\.,]*[0-9\\s]*)(.*)");
			final Matcher matcher = pattern.matcher(sPrice);
			final String price = matcher.replaceAll("$2").replaceAll(" ", "");
			
			Double priceAmount = 0.0;
			try {
				// The amount is in micros, so "990000" becomes 0.99; an empty or unparsable value
				// leaves 0.0.
				priceAmount = Double.parseDouble(skuDetails.getPriceAmount()) / 1e6;
			} catch (Exception e) {
			}
			// Number and currency code are joined without a space, e.g. "0.99USD".
			final String sPriceAmount = priceAmount.toString() + skuDetails.getPriceCurrencyCode();
			
			final Map<String, String> product = new HashMap<String, String>();
			product.put("purchaseId", sku);
			product.put("price", price);
			product.put("priceAmount", sPriceAmount);

			GoogleV3Purchase.instance.responseProductInfo(sku, product);
		}
	}
	
	@Override
	public void queryPurchaseInfo(String sku) {
		super.queryPurchaseInfo(sku);
		processResoponsePurchaseInfo(sku);
	}
	
	@Override
	public void refreshPurchasesInfo() {
		Log.d(TAG, "Setup successful. Refresh inventory.");
		
		BillingAsyncOperation billingOperation = new BillingAsyncOperation() {
			@Override
			public void doTry() {
				// The retry runs the same query again after the delay from
				// startBillingAsyncOperation.
				sHelper.queryInventoryAsync(true, mSkuContainer, sGotInventoryListener);
			}

			@Override
			public void doCatch() {
				sHelper.queryInventoryAsync(true, mSkuContainer, sGotInventoryListener);
			}
		};
		
		startBillingAsyncOperation(billingOperation);
	}
	
	@Override
	public void onDestroy() {
		if (sHelper != null) { 
			sHelper.dispose(); 
		} 
		sHelper = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		// The purchase flow is launched with RC_REQUEST, and every activity result is forwarded
		// here to the helper.
		sHelper.handleActivityResult(requestCode, resultCode, intent);
	}

	private void startPurchase(String pid) {
		final String sku = (sIsDebug) ? TEST_SKU : pid;
		// Marked PENDING before the flow starts; the listener later sets PURCHASED or AVAILABLE.
		// In debug mode the state is stored under the test sku.
		changePurchaseState(sku, PurchaseStates.PENDING.ordinal());
		
		if (sIsDebug) {
			sStackDebugSkus.addLast(pid);
		}
		sHelper.launchPurchaseFlow(sActivity, sku, RC_REQUEST, sPurchaseFinishedListener);
	}
	
	private void changePurchaseState(String sku, int state) {
		// States are stored as enum ordinals under the sku key in the "PurchasingStates"
		// preferences file, and commit writes them synchronously.
		SharedPreferences.Editor ed = sActivity.getSharedPreferences(GoogleV3Purchase.PURCHASING_STATES, 0).edit();
		ed.putInt(sku, state);
		ed.commit();
	}
	
	private int readPurchaseState(String sku) {
		// A sku with no stored state reads as AVAILABLE.
		return sActivity.getSharedPreferences(GoogleV3Purchase.PURCHASING_STATES, 0).getInt(sku, PurchaseStates.AVAILABLE.ordinal());
	}
	
	@Override
	public void onAlreadyPurchased(String pid) {
		String sku = pid;
		if (sIsDebug) {
			// Maps the test sku back to the oldest queued id; an empty queue gives null.
			sku = sStackDebugSkus.poll();
			Log.d(TAG, "[Debug mode] Real sku is: " + sku);
		}
		changePurchaseState(sku, PurchaseStates.PURCHASED.ordinal());
		super.onAlreadyPurchased(sku);
	}
	
	private void purchaseSuccessfull(String sku, PurchaseMessage msg) {
		final String realSku = (sIsDebug) ? TEST_SKU : sku;
		changePurchaseState(realSku, PurchaseStates.PURCHASED.ordinal());
		
		if (sIsDebug) {
			// A null from an empty queue skips the success callback.
			String pid = sStackDebugSkus.poll();
			Log.d(TAG, "[Debug mode] Real sku is: " + pid);
			if (pid != null) {
				instance.onSuccessfull(pid, msg);
			}
		} else {
			instance.onSuccessfull(sku, msg);
		}
	}
	
	private void purchaseFailed(String sku, int errorCode, PurchaseMessage msg) {
		final String realSku = (sIsDebug) ? TEST_SKU : sku;
		changePurchaseState(realSku, PurchaseStates.AVAILABLE.ordinal());
		
		if (sIsDebug) {
			String pid = sStackDebugSkus.poll();
			instance.onFail(pid, errorCode, msg); 
		} else {
			instance.onFail(sku, errorCode, msg);
		}
	}
	
	// Retries the operation once on the main thread after a delay if it fails
	private void startBillingAsyncOperation(final BillingAsyncOperation op) {
		// Only an exception thrown synchronously by doTry schedules the retry.
		try {
			op.doTry();
		} catch (Exception e) {
			// The 3000 ms wait runs on a new thread so the caller is not blocked. doCatch is then
			// posted to the main thread through sPostCallback, and anything it throws is
			// discarded.
			new Thread(new Runnable()  {
				@Override
				public void run() {
					try { 
						Thread.sleep(3000); 
					} catch (InterruptedException e) {
						
					}
					 
					sPostCallback.postToMainThread(new Runnable() {
						@Override
						public void run() {
							try {
								op.doCatch();
							}
							catch (Exception e) {}
						}
					});
				}
			}).start();
		}
	}
	
	private interface BillingAsyncOperation {
		public void doTry();  
		public void doCatch();
	}
	
	private static PurchaseMessage buildPurchaseMessage(IabResult result, Purchase purchase) {
		final PurchaseMessage msg = PurchaseMessage.create()
				.setBilling("GooglePlayV3");
		
		if (result != null) {
			msg.setErrorCode(result.getResponse())
				.setErrorMessage(result.getMessage());
		}
		
		if (purchase != null) {
			msg.setData(purchase.getOriginalJson())
				.setSignature(purchase.getSignature());
			// Product details are added only after an inventory has loaded and it lists this sku.
			final SkuDetails skuDetails = (sInventory != null) ? sInventory.getSkuDetails(purchase.getSku()) : null;
			if (skuDetails != null) {
				msg.setId(purchase.getSku())
					.setTitle(skuDetails.getTitle())
					.setDescription(skuDetails.getDescription())
					.setPrice(skuDetails.getPrice())
					.setPriceAmount(skuDetails.getPriceAmount())
					.setCurrencyCode(skuDetails.getPriceCurrencyCode());
			}
		}
		
		return msg;
	}
	
	/**
	 * The ordinals are what gets stored, so reordering or inserting constants would change the
	 * meaning of states already saved.
	 */
	private enum PurchaseStates {
		AVAILABLE,
		PENDING,
		PURCHASED;
	}
}
