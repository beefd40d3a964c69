/*
 * Base for an offer provider. OffersManager.init picks a registered subclass and calls
 * init(GameActivity, Map), which stores the activity, post callback and connectivity service
 * before passing the options to the subclass's own init. The subclass then receives the lifecycle
 * calls, availability checks and catalog requests that OffersManager forwards, and reports rewards
 * through offerInstalled.
 */
package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.Utils;

import java.util.Map;

public abstract class AndroidOffers {
	private boolean mDebugMode = false;

	protected Activity sActivity;
	protected PostCallback sPostCallback;
	protected ConnectivityManager sConnectivityManager;

	public AndroidOffers() {
		super();
	}

	abstract public void onCreate(Bundle savedInstanceState);

	/**
	 * The fields are set before the abstract init runs, so a subclass may use sActivity,
	 * findParameter and isNetworkAvailable inside it.
	 */
	public void init(GameActivity activity, Map<String, String> options) {
		sActivity = activity.getActivity();
		sPostCallback = activity.getCallback();
		sConnectivityManager = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		init(options);
	}

	abstract protected void init(Map<String, String> options);

	/**
	 * Stores this instance under name in OffersManager's map; OffersManager.init selects only a
	 * provider registered before it runs whose name matches the XML name attribute.
	 */
	protected void register(String name) {
		OffersManager.addOffersInstance(name, this);
	}

	protected void offerInstalled(String itemId, double value) {
		OffersManager.offerInstalled(itemId, value);
	}
	/**
	 * A value in the options map wins. A missing or empty value falls back to the string resource
	 * named id, and if that is also missing or empty an IllegalStateException is thrown.
	 */
	protected String findParameter(Map<String, String> map, String id) {
		String parameter = map.get(id);
		if (parameter == null || parameter.length() == 0) {
			parameter = Utils.getStringResource(sActivity, id);
		}
		if (parameter == null || parameter.length() == 0) {
			throw new IllegalStateException("Coudn't find proper offer parameter. Parameter name: " + id);
		}
		return parameter;
	}

	abstract public void onResume();

	abstract public void onPause();

	abstract public void onStart();

	abstract public void onStop();

	abstract public void onDestroy();

	abstract public void onRestart();

	abstract public void handleActivityResult(int requestCode, int resultCode, Intent data);

	abstract public boolean isAvailable(Map<String, String> options);

	abstract public void openCatalog(Map<String, String> options);

	protected void toggleDebugOffers(boolean debug) {
		mDebugMode = debug;
	}

	protected boolean isDebugMode() {
		return mDebugMode;
	}

	/**
	 * Needs init to have run first, since sConnectivityManager is set there; returns true while
	 * connected or still connecting, and false when there is no active network.
	 */
	protected boolean isNetworkAvailable() {
		boolean connectionUp = false;
		final NetworkInfo networkInfo = sConnectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			connectionUp = true;
		}
		return connectionUp;
	}
}
