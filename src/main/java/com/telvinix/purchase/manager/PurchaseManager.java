/*
 * Routes billing between the game and one active provider. Providers register by name into
 * sPurchaseMap, and the static block adds the Google Play one when the class loads. init picks the
 * provider named by the XML node's "name" attribute as sPurchase and initialises it. Game requests
 * go to sPurchase, most posted to the main thread. Provider results are posted to the game thread
 * for native methods, and successes and failures also reach registered listeners. Forwarding
 * methods do nothing when no provider matched, and the result callbacks rely on init having stored
 * sPostCallback.
 */
package com.telvinix.purchase.manager;

import android.content.Intent;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.googlev3.GoogleV3Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class PurchaseManager {

    private static final String TAG = "TelvinixPurchaseManager";

    /**
     * Stored by init and used for every posted request and every result callback.
     */
    private static PostCallback sPostCallback;
    /**
     * The active provider; null until init finds a name in the map, and every forwarding method
     * checks it.
     */
    private static AndroidPurchase sPurchase;
    private static Map<String, AndroidPurchase> sPurchaseMap = new HashMap<String, AndroidPurchase>();
    /**
     * Notified synchronously on success and failure; addPurchaseListener keeps it free of
     * duplicates.
     */
    private static ArrayList<PurchaseOperationListener> sPurchaseListeners = new ArrayList<PurchaseOperationListener>();

    static
    {
        // Runs on first use of the class, so the "GooglePlay" entry exists before init looks up a
        // provider.
        GoogleV3Purchase.instance.register("GooglePlay");
    }

    private PurchaseManager()
    {
    }

    public static void init(GameActivity activity, Node xmlNode)
    {
        sPostCallback = activity.getCallback();

        NamedNodeMap nodeAttrs = xmlNode.getAttributes();
        Node node = nodeAttrs.getNamedItem("name");
        // A missing attribute becomes "", which only matches a provider registered under the empty
        // name.
        String providerName = node != null ? node.getNodeValue() : "";

        sPurchase = sPurchaseMap.get(providerName);
        if (sPurchase != null)
        {
            // The provider's final init loads its SKUs from billing.xml before its own setup.
            sPurchase.init(activity, Utils.parametersFromXmlNode(xmlNode));
        }

        node = nodeAttrs.getNamedItem("debug");
        // Boolean.parseBoolean yields true only for "true" in any letter case; a missing attribute
        // or any other value gives false.
        boolean bIsDebug = node != null ? Boolean.parseBoolean(node.getNodeValue()) : false;

        // Applied after the provider's init has run, and ignored when no provider matched.
        toggleDebugPurchase(bIsDebug);
    }

    public static void onCreate(Bundle bundle){
        if (sPurchase != null) sPurchase.onCreate(bundle);
    }

    public static void onResume(){
        if (sPurchase != null) sPurchase.onResume();
    }

    public static void onPause(){
        if (sPurchase != null) sPurchase.onPause();
    }

    public static void onStart(){
        if (sPurchase != null) sPurchase.onStart();
    }

    public static void onStop(){
        if (sPurchase != null) sPurchase.onStop();
    }

    public static void onDestroy() {
        if (sPurchase != null) sPurchase.onDestroy();
    }

    public static void onRestart() {
        if (sPurchase != null) sPurchase.onRestart();
    }

    public static void onNewIntent(Intent intent) {
        if (sPurchase != null) sPurchase.onNewIntent(intent);
    }

    public static void handleActivityResult(int requestCode, int resultCode,
                                            Intent data) {
        if (sPurchase != null) sPurchase.handleActivityResult(requestCode, resultCode, data);
    }

    public static void addPurchaseInstance(String providerName, AndroidPurchase purchase)
    {
        // Registering a second instance under the same name replaces the first.
        sPurchaseMap.put(providerName, purchase);
    }

    public static void onCustomBillingResponse(final Map<String, String> params)
    {
        // Native callbacks are posted so that they run on the game thread rather than the
        // provider's thread.
        sPostCallback.postToGameThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        OnCustomBillingResponse(params);
                    }
                }
        );
    }

    public static void onSuccessfull(final String sku)
    {
        onSuccessfull(sku, null);
    }

    public static void onSuccessfull(final String sku, PurchaseMessage message)
    {
        // The native callback gets only the SKU; the message reaches only the listeners.
        sPostCallback.postToGameThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        OnSuccessfull(sku);
                    }
                }
        );

        // Listeners run immediately on the calling thread, independent of when the posted runnable
        // executes, and may get a null message.
        for (PurchaseOperationListener _listener : sPurchaseListeners)
        {
            _listener.OnPurchaseOperationComplete(message);
        }
    }

    public static void onFail(final String sku, final int errorCode)
    {
        onFail(sku, errorCode, null);
    }

    public static void onFail(final String sku, final int errorCode, PurchaseMessage message)
    {
        sPostCallback.postToGameThread(
                new Runnable()
                {
                    @Override
                    public void run() {
                        OnFail(sku, errorCode);
                    }
                }
        );

        for (PurchaseOperationListener _listener : sPurchaseListeners)
        {
            _listener.OnPurchaseOperationComplete(message);
        }
    }

    public static void onAlreadyPurchased(final String sku)
    {
        sPostCallback.postToGameThread(
                new Runnable()
                {
                    @Override
                    public void run() {
                        OnAlreadyPurchased(sku);
                    }
                }
        );
    }

    public static void responseProductInfo(final String sku, final Map<String, String> params)
    {
        sPostCallback.postToGameThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ResponseProductInfo(sku, params);
                    }
                }
        );
    }

    public static void refreshPurchasesInfo()
    {
        if (sPurchase != null)
        {
            // The runnable reads sPurchase when it runs on the main thread, not when it is posted.
            sPostCallback.postToMainThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sPurchase.refreshPurchasesInfo();
                    }
                }
            );
        }
    }

    public static void queryPurchaseInfo(final String sku)
    {
        if (sPurchase != null)
        {
            sPostCallback.postToMainThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sPurchase.queryPurchaseInfo(sku);
                    }
                }
            );
        }
    }

    public static void unlock(final Map<String, String> params) {
        if (sPurchase != null)
        {
            sPostCallback.postToMainThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sPurchase.unlock(params);
                        }
                    }
            );
        }
    }

    public static void restore(final Map<String, String> params)
    {
        if (sPurchase != null)
        {
            sPostCallback.postToMainThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sPurchase.restore(params);
                        }

                    }
            );
        }
    }

    public static void purchaseCurrency(final Map<String, String> params)
    {
        if (sPurchase != null)
        {
            sPostCallback.postToMainThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sPurchase.purchaseCurrency(params);
                    }
                }
            );
        }
    }

    public static boolean isPurchased(final String sku)
    {
        // Answers synchronously on the calling thread, with no posting; false without a provider.
        return sPurchase != null && sPurchase.isPurchased(sku);
    }

    public static void consume(final String sku)
    {
        if (sPurchase != null)
        {
            sPostCallback.postToMainThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sPurchase.consume(sku);
                    }
                }
            );
        }
    }

    public static void toggleDebugPurchase(boolean bIsDebug)
    {
        if (sPurchase != null)
        {
            sPurchase.toggleDebugPurchase(bIsDebug);
        }
    }

    public static void onEvent(String id, Map<String, String> settings)
    {
        if (sPurchase != null)
        {
            sPurchase.onEvent(id, settings);
        }
    }

    public static void goToShop()
    {
        if (sPurchase != null)
        {
            sPurchase.goToShop();
        }
    }

    public static void addPurchaseListener(PurchaseOperationListener purchaseListener)
    {
        // contains compares by equals, so an equal listener is not added twice.
        if (!sPurchaseListeners.contains(purchaseListener))
        {
            sPurchaseListeners.add(purchaseListener);
        }
    }

    public static void removePurchaseListener(PurchaseOperationListener purchaseListener)
    {
        // Removes the first listener equal to the argument; an unknown listener leaves the list
        // unchanged.
        sPurchaseListeners.remove(purchaseListener);
    }

    /**
     * Implemented natively and reached only from the runnables posted to the game thread.
     */
    private static native void ResponseProductInfo(String sku, Map<String, String> params);
    private static native void OnSuccessfull(String sku);
    private static native void OnAlreadyPurchased(String sku);
    private static native void OnFail(String sku, int errorCode);
    private static native void OnCustomBillingResponse(Map<String, String> params);
}
