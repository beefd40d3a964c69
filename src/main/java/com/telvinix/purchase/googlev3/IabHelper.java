/*
 * Drives the version 3 billing service for the "inapp" item type. startSetup binds to the service
 * inside the store package; once it connects, mService is shared by every other call.
 * queryInventoryAsync and consumeAsync run their blocking calls on a new thread and post results
 * to the main looper. launchPurchaseFlow opens the store's buy screen, whose answer comes back
 * through handleActivityResult. dispose unbinds and sets mDisposed, which drops posted async
 * results and a late connection. Codes the helper makes itself are negative.
 */
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.telvinix.diag.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3). It binds to the service, queries it off
 * the UI thread and answers its listeners on the UI thread; every failure is reported as an
 * IabResult. The public key is kept as given.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Kept negative so they never fall inside RESPONSE_DESCRIPTIONS; getResponseDesc turns -1001
	 * into "-1001:Unknown IAB Helper Error".
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Indexed by store response code: code 3 gives "Billing Unavailable" and code 8 gives "Item
	 * not owned".
	 */
	private static final String[] RESPONSE_DESCRIPTIONS = {
		"OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
		"Developer Error", "Error", "Item Already Owned", "Item not owned"
	};

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String STORE_PACKAGE = "com.android.vending";

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so runnables posted from the worker threads deliver listener
	 * callbacks on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Checked by onServiceConnected and by the runnables the async methods post, so nothing
	 * reaches a listener after dispose through those paths.
	 */
	private boolean mDisposed = false;
	/**
	 * Null until the service connects, and null again after a disconnect or dispose;
	 * queryInventory and consume copy it into a local first, so a disconnect during a call cannot
	 * null it halfway through.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * The request code and listener pair up with handleActivityResult; the listener is non-null
	 * only while a purchase flow is waiting for its answer.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, so the service binding is not tied to whichever
		// activity created the helper.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * If binding fails, the listener hears BILLING_UNAVAILABLE at once on the caller's thread.
	 * Otherwise onServiceConnected calls it with the isBillingSupported result, unless dispose ran
	 * first.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only mService is cleared; the connection stays registered, so a later reconnect
				// runs onServiceConnected and calls the setup listener again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// Any non-zero answer, such as 3, reaches the listener as a failed IabResult,
					// yet mService stays set, so checkSetupDone will still pass.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};

		Intent serviceIntent = new Intent(BIND_ACTION);
		// setPackage pins the bind to the store's own service; recent Android versions reject
		// service intents that name no package or component.
		serviceIntent.setPackage(STORE_PACKAGE);
		boolean bound;
		try {
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * May be called before startSetup or more than once: unbindService runs only while a
	 * connection exists, and the IllegalArgumentException for an unregistered one is ignored.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mDisposed = true;
		if (mServiceConn != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				// was never bound
			}
		}
		mServiceConn = null;
		mService = null;
		// With the purchase listener gone, a later handleActivityResult returns false.
		mPurchaseListener = null;
	}

	/**
	 * Throws IllegalStateException on the caller's thread if the service hasn't connected.
	 * moreSkus is copied, so the caller may change its list once this returns.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		final List<String> skus = moreSkus != null ? new ArrayList<String>(moreSkus) : new ArrayList<String>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as success; an IabException replaces it, and in that case the inventory
				// passed on is null.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					inventory = queryInventory(querySkuDetails, skus);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Results that arrive after dispose are dropped without calling the
						// listener.
						if (!mDisposed) {
							listener.onQueryInventoryFinished(finalResult, finalInventory);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through getPurchases, then, when querySkuDetails is set, fetches details for the owned
	 * skus plus moreSkus. Any store error, bad bundle, RemoteException or JSON error ends the
	 * whole query as one IabException.
	 */
	private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		IInAppBillingService service = mService;
		if (service == null) {
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service disconnected.");
		}
		String packageName = mContext.getPackageName();
		Inventory inventory = new Inventory();
		try {
			String continueToken = null;
			do {
				// A null token asks for the first page; the loop stops when a bundle carries no
				// token or an empty one.
				Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				if (data == null || signatures == null) {
					throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
				}
				for (int i = 0; i < data.size(); ++i) {
					Purchase purchase = new Purchase(data.get(i), signatures.get(i));
					// Keyed by sku, so a later entry for the same sku replaces an earlier one.
					inventory.mPurchaseMap.put(purchase.getSku(), purchase);
				}
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (continueToken != null && continueToken.length() > 0);

			if (querySkuDetails) {
				// Owned skus come first, then each of moreSkus not already present: owned [a] with
				// moreSkus [b, a] queries [a, b].
				ArrayList<String> skus = new ArrayList<String>(inventory.mPurchaseMap.keySet());
				for (String sku : moreSkus) {
					if (!skus.contains(sku)) {
						skus.add(sku);
					}
				}
				// With no skus at all, the details call is skipped and mSkuMap stays empty.
				if (!skus.isEmpty()) {
					Bundle query = new Bundle();
					query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
					Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
					ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
					if (list == null) {
						int response = getResponseCode(details);
						// A missing list with an OK code becomes IABHELPER_BAD_RESPONSE, so the
						// exception never carries 0 as its failure code.
						throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error querying sku details.");
					}
					for (String json : list) {
						SkuDetails skuDetails = new SkuDetails(json);
						inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
					}
				}
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inventory;
	}

	/**
	 * Unlike the async methods, it reports a missing service through the listener instead of
	 * throwing, and every early failure reaches the listener synchronously on the caller's thread.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up."), null);
			return;
		}
		logDebug("Constructing buy intent for " + sku);
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Both are stored before the buy screen starts, because its answer only arrives later,
			// through handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The trailing zeros are the flagsMask, flagsValues and extraFlags of
			// startIntentSenderForResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so handleActivityResult won't answer for a flow that never started; a
			// RemoteException can only come from getBuyIntent, before anything was stored.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns true when the result belongs to the purchase flow this helper started.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is taken and cleared before it is called, so one flow is answered at most
		// once.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// getExtras may return null, and getResponseCode then yields OK, so the decision rests on
		// resultCode alone.
		int response = getResponseCode(data.getExtras());
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				Purchase purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else {
			// Example: RESULT_CANCELED with no code gives USER_CANCELED (1), while RESULT_OK with
			// code 7 gives 7.
			int failure = response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED;
			listener.onIabPurchaseFinished(new IabResult(failure, "Purchase failed."), null);
		}
		return true;
	}

	/**
	 * Same threading as queryInventoryAsync: it throws at once without a service; otherwise it
	 * consumes on a new thread and posts the result unless disposed.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					consume(purchase);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed) {
							listener.onConsumeFinished(purchase, finalResult);
						}
					}
				});
			}
		}).start();
	}

	private void consume(Purchase purchase) throws IabException {
		// The token is checked before the service, so a purchase without one fails with
		// IABHELPER_MISSING_TOKEN even while disconnected.
		String token = purchase.getToken();
		if (token == null || token.length() == 0) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		IInAppBillingService service = mService;
		if (service == null) {
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service disconnected.");
		}
		try {
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
		}
	}

	/**
	 * Only codes 0 to 8 have table text; anything else, including every negative helper code, gets
	 * the generic suffix.
	 */
	public static String getResponseDesc(int code) {
		if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
			return RESPONSE_DESCRIPTIONS[code];
		}
		return code + ":Unknown IAB Helper Error";
	}

	/**
	 * Throws instead of reporting an IabResult, so the async methods may only be called after
	 * onServiceConnected has set mService.
	 */
	private void checkSetupDone(String operation) {
		if (mService == null) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * A missing code means OK, as the store leaves it out on success.
	 */
	private static int getResponseCode(Bundle bundle) {
		Object o = bundle != null ? bundle.get(RESPONSE_CODE) : null;
		if (o instanceof Integer) {
			return (Integer) o;
		}
		// A Long is narrowed to int; any other value type falls through to OK, like a missing
		// code.
		if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
