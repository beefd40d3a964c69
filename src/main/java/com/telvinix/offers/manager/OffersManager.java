/*
 * Static hub between the game and a single offer provider. init takes the provider name from an
 * XML node, selects the instance registered under that name, initialises it and applies the node's
 * debug flag; the lifecycle and activity-result calls then forward to that provider and do nothing
 * if none matched. In debug mode catalog requests launch TestOfferActivity instead, and its result
 * becomes a reward; both paths end in offerInstalled, which hands item and value to native code on
 * the game thread. init must run before offerInstalled or openCatalog, since both use the stored
 * post callback.
 */
package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.Utils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class OffersManager {
	private static boolean sDebugMode = false;
	private static AndroidOffers sOffers;
	private static Activity sActivity;

	private static Map<String, AndroidOffers> sOffersMap = new HashMap<String, AndroidOffers>();
	private static PostCallback sPostCallback;
	
	private OffersManager() {

	}

	private static native void OnOfferInstalled(String itemId, double value);
	

	public static void onCreate(Bundle savedInstanceState) {
		if (sOffers != null) {
			sOffers.onCreate(savedInstanceState);
		}
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// In debug mode the request code is not checked, and a cancelled or data-less result
		// grants nothing.
		if (sDebugMode) {
			if (resultCode == Activity.RESULT_CANCELED) {
				return;
			}
			if(data == null) {
				return;
			}
			if (resultCode == Activity.RESULT_OK) {
				if (mDebugItem != null && mDebugItem.length() > 0) {
					// Taken once, so that a later result doesn't grant the same item again.
					final String item = mDebugItem;
					mDebugItem = null;
					String reward = data.getStringExtra(TestOfferActivity.DEBUG_RESULT_CODE);
					sPostCallback.postToMainThread(new Runnable() {
						@Override
						public void run() {
							Toast toast = Toast.makeText(sActivity, "Getting \'" + item + "\'", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
					// A missing or non-numeric reward yields 0.0; for example "250" gives 250.0
					// and "abc" gives 0.0.
					double value = 0.0;
					try {
						value = Double.parseDouble(reward);
					} catch (Exception e) {

					}
					offerInstalled(item, value);
				}
			}
		} else {
			if (sOffers != null) {
				sOffers.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}
	public static void onResume() {
		if (sOffers != null) {
			sOffers.onResume();
		}
	}

	public static void onPause() {
		if (sOffers != null) {
			sOffers.onPause();
		}
	}

	public static void onStart() {
		if (sOffers != null) {
			sOffers.onStart();
		}
	}

	public static void onStop() {
		if (sOffers != null) {
			sOffers.onStop();
		}
	}

	public static void onDestroy() {
		if (sOffers != null) {
			sOffers.onDestroy();
		}
	}

	public static void onRestart() {
		if (sOffers != null) {
			sOffers.onRestart();
		}
	}

	public static void addOffersInstance(String name, AndroidOffers instance) {
		sOffersMap.put(name, instance);
	}

	/**
	 * Runs the native callback on the game thread rather than on the caller's thread.
	 */
	public static void offerInstalled(final String itemId, final double value) {
		sPostCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnOfferInstalled(itemId, value);
			}
		});
	}

	public static void init(GameActivity act, Node xmlNode) {
		sActivity = act.getActivity();
		sPostCallback = act.getCallback();

		NamedNodeMap attributes = xmlNode.getAttributes();
		Node nameNode = attributes.getNamedItem("name");
		// A missing name attribute becomes "", which matches only a provider registered under an
		// empty name.
		String name = nameNode != null ? nameNode.getNodeValue() : "";
		sOffers = sOffersMap.get(name);
		if (sOffers != null) {
			sOffers.init(act, Utils.parametersFromXmlNode(xmlNode));
		}
		
		Node debugNode = attributes.getNamedItem("debug");
		boolean debug = debugNode != null ? Boolean.parseBoolean(debugNode.getNodeValue()) : false;
		// The flag reaches the provider only after its init has run.
		toggleDebugOffers(debug);

	}
	public static boolean isAvailable(Map<String, String> options) {
		// Debug mode reports offers as available even when no provider matched.
		if (sDebugMode) {
			return true;
		}
		if (sOffers != null) {
			return sOffers.isAvailable(options);
		}
		return false;
	}

	public static void openCatalog(final Map<String, String> options) {
		if (sDebugMode) {
			openFakeCatalog(options);
		} else {
			sPostCallback.postToMainThread(new Runnable() {
				@Override
				public void run() {
					final AndroidOffers offers = sOffers;
					if (offers != null) {
						// Holds the provider's monitor while opening the catalog, so the call
						// cannot overlap other code that synchronises on the same instance.
						synchronized (offers) {
							offers.openCatalog(options);
						}
					}
				}
			});
		}
	}

	public static void openFakeCatalog(final Map<String, String> options) {
		boolean isCurrency = false;
		// Only the exact string "true" selects currency; the debug item then comes from appId,
		// otherwise from itemId.
		if ((options.get("isCurrency") != null) && (options.get("isCurrency").compareTo("true") == 0)) {
			isCurrency = true;
		}		
		mDebugItem = options.get(isCurrency ? "appId" : "itemId");
		
		// Without that key nothing is launched and mDebugItem stays null.
		if(mDebugItem != null) {
			final boolean debugIsCurrency = isCurrency;
			sPostCallback.postToMainThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(sActivity, TestOfferActivity.class);
					intent.putExtra("isCurrency", debugIsCurrency);
					sActivity.startActivityForResult(intent, 0);
				}
			});
		}
	}

	/**
	 * Set by openFakeCatalog and read by handleActivityResult; a second openFakeCatalog before the
	 * result arrives replaces it.
	 */
	public static String mDebugItem;
	
	public static void toggleDebugOffers(boolean debug) {
		sDebugMode = debug;
		if (sOffers != null) {
			sOffers.toggleDebugOffers(debug);
		}
	}
}
