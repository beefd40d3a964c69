/*
 * Holds two sku-keyed maps that IabHelper.queryInventory fills directly: owned purchases and store
 * sku details. Lookups give null or false for skus not present.
 */
package com.telvinix.purchase.googlev3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The skus the store described and the purchases it reported owned.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/**
	 * Returns a new list, so changing it leaves the map untouched.
	 */
	public List<SkuDetails> getAllSkus() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}
}
