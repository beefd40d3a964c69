/*
 * Provides the base for a billing provider. A subclass calls register with its provider name,
 * which either hands registration to a same-named class in an "overrided" subpackage or records
 * the instance with PurchaseManager. The final init then reads that provider's SKUs from
 * billing.xml into mSkuContainer and afterwards calls the subclass's own init. Because the XPath
 * query uses mProviderName, register must run before init. Purchase outcomes reported through the
 * protected on* helpers go straight to PurchaseManager's static callbacks.
 */
package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.message.PurchaseMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class AndroidPurchase {

	private static final String TAG = "TelvinixAndroidPurchase";
	/**
	 * Error codes meant for onFail's errorCode argument; a cancel (-2) is kept apart from the
	 * generic failure (-1).
	 */
	protected  static final int    CANCEL_ERROR_CODE	 = -2;
	protected  static final int    DEFAULT_ERROR_CODE	 = -1; 
	
	/**
	 * Set by the final init; findParameter needs sActivity for its string-resource fallback, so it
	 * only works after init.
	 */
	protected Activity sActivity;
	protected PostCallback sPostCallback = null;
	protected boolean sIsDebug;	
	protected String mProviderName;
	/**
	 * Filled from billing.xml during init and extended by queryPurchaseInfo.
	 */
	protected ArrayList<String> mSkuContainer;
	
	public AndroidPurchase()
	{
		mSkuContainer = new ArrayList<String>();
	}

	/**
	 * Init purchase SDK
	 */
	protected abstract void init(Map<String, String> params);
	
	/**
	 * Allows to add specific SKU if it is not known yet.
	 * @param sku
	 */
	public void queryPurchaseInfo(String sku)
	{
		// Adds the SKU only when absent, so repeated queries for the same SKU keep a single entry.
		if (mSkuContainer.contains(sku) == false) mSkuContainer.add(sku);
	}
	
	/**
	 * Declared final so that SKU loading always happens before the subclass's init(params).
	 */
	public final void init(GameActivity activity, Map<String, String> params)
	{
		sActivity = activity.getActivity();
		sPostCallback = activity.getCallback();
		
        // When the file cannot be loaded, an error is logged and the subclass init still runs,
        // with only the SKUs added earlier.
        Document doc = Utils.getAssetXmlFile("billing.xml", activity.getActivity().getApplicationContext());
        if(doc == null)
        {
        	Log.e(TAG,  "Can't load purchases from billing.xml, no details will be loaded");
        }else
        {
            try {
            	
            	XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                // With mProviderName "GooglePlay" the expression is
                // "//billing/purchase/GooglePlay/@purchaseId", which selects the purchaseId
                // attribute of every GooglePlay element under billing/purchase.
                XPathExpression expr = xpath.compile("//billing/purchase/" + mProviderName + "/@purchaseId");
            	
                NodeList list = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            	for(int i =0; i<list.getLength(); ++i)
            	{
            		String sku = list.item(i).getNodeValue();
            		mSkuContainer.add(sku);
            		Log.v(TAG, "Found SKU:"+sku);
            	}	
            	
			} catch (XPathExpressionException e) {
				Log.e(TAG,  "Can't extract purchases from billing.xml for provider: " + mProviderName);
				e.printStackTrace();
			} 
            
        }
		// Runs whether the XML was loaded, missing, or failed to parse.
		init(params);	
	}
	
	
	public abstract void purchaseCurrency(Map<String, String> params);
	
	public abstract boolean isPurchased(String sku);
	
	public abstract void consume(String sku);
	
	public abstract void onPause();
	public abstract void onResume();
	public abstract void onCreate(Bundle bundle);
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onDestroy();
	public abstract void onRestart();
	
	public void onNewIntent(Intent intent) {} 
	public abstract void handleActivityResult(int requestCode, int resultCode,
			Intent data);
	
	public void refreshPurchasesInfo(){}
	
	public abstract void unlock(Map<String, String> params);
	
	public void restore(Map<String, String> params){};
	
	public void toggleDebugPurchase(boolean debug)
	{
		this.sIsDebug = debug;
	}
	
	/**
	 * Platform specific handling for events
	 *
	 * @param id		The ID of the event
	 * @param settings	The event settings
	 */
	public void onEvent(String id, Map<String, String> settings)
	{
		
	}
	
	protected void register(String providerName)
	{
		// When an override registers, this instance is neither added to the map nor given
		// mProviderName.
		if (registerOverrideImplementation(providerName)) return;
		
		// A subclass that reports an override as necessary fails fast here when none could be
		// registered.
		if (isOverrideNecessary()) throw new IllegalStateException("Necessary billing override not found!");
		
		PurchaseManager.addPurchaseInstance(providerName, this);
		// The name is stored after the map insert and is later read by init's XPath query.
		mProviderName= providerName;
	}
	
	protected void onCustomBillingResponse(final Map<String, String> params)
	{
		PurchaseManager.onCustomBillingResponse(params);
	}
	
	protected void onSuccessfull(final String purchaseId)
	{
		// The one-argument forms pass a null message, which listeners then receive.
		PurchaseManager.onSuccessfull(purchaseId, null);
	}
	
	protected void onSuccessfull(final String purchaseId, PurchaseMessage message)
	{
		PurchaseManager.onSuccessfull(purchaseId, message);
	}
	
	protected void onFail(final String purchaseId, final int errorCode)
	{
		PurchaseManager.onFail(purchaseId, errorCode, null);
	}
	
	protected void onFail(final String purchaseId, final int errorCode, PurchaseMessage message)
	{
		PurchaseManager.onFail(purchaseId, errorCode, message);
	}
	
	protected void onAlreadyPurchased(final String purchaseId)
	{
		PurchaseManager.onAlreadyPurchased(purchaseId);
	}
	
	protected void responseProductInfo(final String prodId, final Map<String, String> params)
	{
		PurchaseManager.responseProductInfo(prodId, params);
	}
	
	protected String findParameter(Map<String, String> params, String name)
	{
		String res = params.get(name);
		// Example: params {"key": ""} is treated like a missing key, so the activity's string
		// resource named "key" is tried next.
		if(res == null || res.length() == 0)
			res = Utils.getStringResource(sActivity, name);
				
		if(res == null || res.length() == 0)
		{
			// Both sources are null or empty, so the parameter counts as missing.
			throw new IllegalStateException("Couldn't find proper purchase parameter. " + name);
		}
		return res;
	}
	
	protected  boolean isOverrideNecessary()
	{
		// Defaults to false; a subclass returns true to require an override class.
		return false; 
	}
	
	/**
	 * Looks for an override class in the ".overrided" subpackage and,
	 * if present, registers its singleton instead of this one.
	 */
	protected boolean registerOverrideImplementation(String providerName)
	{
		try
		{
			// For a class com.a.Foo this builds "com.a.overrided.Foo".
			String className = this.getClass().getPackage().getName() + ".overrided." + this.getClass().getSimpleName();
	
			Class<?> billingClass = Class.forName(className);
			
			Method singletoneFactoryMethod = billingClass.getDeclaredMethod("getInstance");
			// getInstance is invoked with a null receiver, so it must be a static method declared
			// on the override class itself.
			AndroidPurchase mainInstance = (AndroidPurchase)singletoneFactoryMethod.invoke(null);
			
			Method method = null;
			
			// Walks up the hierarchy to find a declared register(String), which finds the
			// protected one in AndroidPurchase when subclasses don't redeclare it. When it runs on
			// the override instance, the lookup of "...overrided.overrided.Foo" fails, so the
			// override registers itself normally.
			while(!billingClass.equals(Object.class))
			{
				try
				{
					method = billingClass.getDeclaredMethod("register", new Class<?>[]{String.class});
					break;
				} catch (NoSuchMethodException e)
				{
					billingClass = billingClass.getSuperclass();
				}
			}
	
			method.invoke(mainInstance, providerName);
			
			return true;
		}catch(Exception e)
		{
			return false;
		}
	}

	private static native void nativeGoToShop();

	public void goToShop() {
		nativeGoToShop();
	}
}
