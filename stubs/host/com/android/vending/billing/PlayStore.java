/*
 * Stand-in for the store's in-app billing service (a billing service, not rebuilt). It answers
 * unpaid: it describes the skus it is asked about from its own small table, owns no purchases,
 * and ends each buy with the user-cancelled response. Only a test's own call to payNextPurchase
 * makes the next buy succeed; that purchase is then owned until it is consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	/** sku, title, description, price text, price in micros, currency code */
	private static final String[][] CATALOG = {
		{ "com.telvinix.game.full_version", "Full version", "All chapters of the game", "€0.99", "990000", "EUR" },
		{ "com.telvinix.game.coins_100", "100 coins", "A bag of coins", "1 234,56 RUB", "1234560000", "RUB" },
		{ "android.test.purchased", "Test item", "The store's test sku", "$0.99", "990000", "USD" },
	};

	private final Context mContext;
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	private boolean mPayNext;
	private int mOrders;

	public PlayStore(Context context) {
		mContext = context;
	}

	/** Makes the next buy succeed. */
	public void payNextPurchase() {
		mPayNext = true;
	}

	private static String[] find(String sku) {
		for (String[] item : CATALOG) {
			if (item[0].equals(sku)) {
				return item;
			}
		}
		return null;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] item = find(sku);
			if (item == null) {
				continue;
			}
			try {
				details.add(new JSONObject().put("productId", item[0]).put("type", type).put("title", item[1])
						.put("description", item[2]).put("price", item[3]).put("price_amount_micros", item[4])
						.put("price_currency_code", item[5]).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (find(sku) == null) {
			return response(ITEM_UNAVAILABLE);
		}
		if (mOwned.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		}
		Intent checkout = new Intent(mContext, PlayStoreActivity.class);
		if (mPayNext) {
			mPayNext = false;
			JSONObject purchase = new JSONObject();
			try {
				purchase.put("orderId", "order." + (++mOrders)).put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", "token." + mOrders);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			mOwned.put(sku, purchase);
			checkout.putExtra("RESPONSE_CODE", OK);
			checkout.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
			// The signature is an empty string here, while the store signs the purchase data so
			// that the app can verify it.
			checkout.putExtra("INAPP_DATA_SIGNATURE", "");
		} else {
			checkout.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		Bundle bundle = response(OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrders, checkout,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
			skus.add(owned.getKey());
			data.add(owned.getValue().toString());
			signatures.add("");
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
			if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
