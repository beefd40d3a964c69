/*
 * Parses one product listing from the store's JSON into strings that the getters return. Every
 * field uses optString, so a missing key gives an empty string, while malformed JSON makes the
 * constructor throw JSONException. The price amount stays as raw micros text, and the raw JSON is
 * kept for toString.
 */
package com.telvinix.purchase.googlev3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
	String mSku;
	String mType;
	String mPrice;
	String mTitle;
	String mDescription;
	String mJson;
	String mPriceAmount;
	String mPriceCurrencyCode;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mPriceAmount = o.optString("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mDescription = o.optString("description");		
	}

	public String getSku() { 
		return mSku; 
	}
	
	public String getType() { 
		return mType; 
	}
	
	public String getPrice() {
		return mPrice; 
	}
	
	public String getTitle() { 
		return mTitle; 
	}
	
	public String getDescription() { 
		return mDescription; 
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
	
	public String getPriceAmount() {
		return mPriceAmount;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
