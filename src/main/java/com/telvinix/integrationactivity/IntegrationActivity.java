/*
 * Connects the game activity to the modules. In onCreate it takes the TelvinixTools and the
 * settings node from IntegrationApplication, registers a purchase listener that feeds store
 * results back to the tools, and starts PurchaseManager and OffersManager from their settings
 * children. It then initialises the tools and calls onGameStarted when they finish. Most later
 * lifecycle callbacks run the superclass first, then the tools, then PurchaseManager, then
 * OffersManager. The activity is also its own PostCallback: game-thread work goes to
 * MainActivity.gameThread and main-thread work to runOnUiThread.
 */
package com.telvinix.integrationactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.integration.IntegrationApplication;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.offers.manager.OffersManager;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.purchase.manager.PurchaseOperationListener;
import com.telvinix.sf.MainActivity;
import com.telvinix.tools.TelvinixTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The game activity joined to the modules of the settings file, the purchases and the offers.
 */
public abstract class IntegrationActivity extends MainActivity implements GameActivity, PostCallback {

	private TelvinixTools mTools;
	private PurchaseOperationListener mPurchaseListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the manifest's application class to be an IntegrationApplication,
		// otherwise onCreate fails with ClassCastException.
		IntegrationApplication application = (IntegrationApplication) getApplication();
		mTools = application.getTools();
		mTools.setGameActivity(this);
		mTools.onCreate(savedInstanceState);

		// The listener is kept in a field so onDestroy can unregister the very instance added
		// here.
		mPurchaseListener = new PurchaseOperationListener() {
			@Override
			public void OnPurchaseOperationComplete(PurchaseMessage message) {
				mTools.processPurchaseMessage(message);
			}
		};
		PurchaseManager.addPurchaseListener(mPurchaseListener);

		Node settings = application.getSettings();
		Node purchaseNode = findNode(settings, "purchase");
		// A settings file without a purchase child skips init, but PurchaseManager.onCreate is
		// still forwarded, and likewise for offers below.
		if (purchaseNode != null) {
			PurchaseManager.init(this, purchaseNode);
		}
		PurchaseManager.onCreate(savedInstanceState);
		Node offersNode = findNode(settings, "offers");
		if (offersNode != null) {
			OffersManager.init(this, offersNode);
		}
		OffersManager.onCreate(savedInstanceState);

		// onGameStarted is called only from the completion callback, so it always follows the
		// tools' init rather than running straight after this call.
		mTools.init(settings, new TelvinixTools.OnInitFinished() {
			@Override
			public void onFinished() {
				mTools.onGameStarted();
			}
		});
	}

	/**
	 * Looks only at direct children and compares node names exactly, returning the first match or
	 * null; for a parent whose children are purchase then offers, asking for "offers" returns the
	 * second child.
	 */
	private static Node findNode(Node parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			if (name.equals(children.item(i).getNodeName())) {
				return children.item(i);
			}
		}
		return null;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public PostCallback getCallback() {
		return this;
	}

	@Override
	public void postToGameThread(Runnable runnable) {
		MainActivity.gameThread.post(runnable);
	}

	@Override
	public void postToMainThread(Runnable runnable) {
		runOnUiThread(runnable);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mTools.onStart();
		PurchaseManager.onStart();
		OffersManager.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTools.onResume();
		PurchaseManager.onResume();
		OffersManager.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTools.onPause();
		PurchaseManager.onPause();
		OffersManager.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mTools.onStop();
		PurchaseManager.onStop();
		OffersManager.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mTools.onRestart();
		PurchaseManager.onRestart();
		OffersManager.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTools.onDestroy();
		PurchaseManager.onDestroy();
		// Unregisters the same listener object onCreate added, after PurchaseManager has seen
		// onDestroy.
		PurchaseManager.removePurchaseListener(mPurchaseListener);
		OffersManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mTools.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mTools.OnNewIntent(intent);
		PurchaseManager.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mTools.handleActivityResult(requestCode, resultCode, data);
		PurchaseManager.handleActivityResult(requestCode, resultCode, data);
		OffersManager.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when the tools report handling it; every other key, and an
		// unhandled Back, goes on to MainActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mTools.onBackPressed()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
