/*
 * Registers an AppsFlyer wrapper in the tool framework. load, init and processMessage all have
 * empty bodies, so loading, setup and purchase messages have no effect in this class.
 */
package com.telvinix.appsflyer;

import com.telvinix.TelvinixException;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class AppsFlyerWrapper extends TelvinixWrapper {
	
	private static final String TAG 					= "TelvinixAppsFlyerWrapper";
	
	private static final String APPS_FLYER_DEV_KEY		= "YOUR_APPSFLYER_DEV_KEY";
	
	private static final String APPS_FLYER_PURCHASE_TRACKING 	= "purchase_tracking";
	private static final String WRITE_LOG     					= "write_log";
	
	private boolean mPurchaseTracking							= false;
	
	@Override
	public void load() throws TelvinixException {
    }
	
	@Override
    public void init(Node extra) throws TelvinixException{
    }
	
	@Override
	public void processMessage(PurchaseMessage message)
	{
	}
}
