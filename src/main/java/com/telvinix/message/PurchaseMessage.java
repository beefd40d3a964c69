/*
 * A fluent holder for one store result: create() returns an empty message and each setter stores
 * one field and returns the same object, so a result is built in a single chained expression
 * before being passed to purchase listeners.
 */
package com.telvinix.message;

/**
 * The outcome of one store operation, handed to the purchase listeners and the modules.
 */
public class PurchaseMessage {
	private String mBilling;
	/**
	 * Left at 0 unless setErrorCode is called, so a message built without it carries code 0.
	 */
	private int mErrorCode;
	private String mErrorMessage;
	private String mData;
	private String mSignature;
	private String mId;
	private String mTitle;
	private String mDescription;
	private String mPrice;
	private String mPriceAmount;
	private String mCurrencyCode;

	/**
	 * Each call gives a new object; string fields start null.
	 */
	public static PurchaseMessage create() {
		return new PurchaseMessage();
	}

	public PurchaseMessage setBilling(String billing) {
		mBilling = billing;
		return this;
	}

	public PurchaseMessage setErrorCode(int errorCode) {
		mErrorCode = errorCode;
		return this;
	}

	public PurchaseMessage setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
		return this;
	}

	public PurchaseMessage setData(String data) {
		mData = data;
		return this;
	}

	public PurchaseMessage setSignature(String signature) {
		mSignature = signature;
		return this;
	}

	public PurchaseMessage setId(String id) {
		mId = id;
		return this;
	}

	public PurchaseMessage setTitle(String title) {
		mTitle = title;
		return this;
	}

	public PurchaseMessage setDescription(String description) {
		mDescription = description;
		return this;
	}

	public PurchaseMessage setPrice(String price) {
		mPrice = price;
		return this;
	}

	public PurchaseMessage setPriceAmount(String priceAmount) {
		mPriceAmount = priceAmount;
		return this;
	}

	public PurchaseMessage setCurrencyCode(String currencyCode) {
		mCurrencyCode = currencyCode;
		return this;
	}
}
