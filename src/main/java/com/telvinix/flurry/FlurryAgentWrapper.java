/*
 * Sends named analytics events to Flurry after filtering them through white and black lists read
 * from the config node. load must run before init, because init starts the agent with the API key
 * that load reads from a string resource; onStart and onStop bracket the Flurry session. Most
 * public hooks only build an event name, such as Level_<name>_Start, and call onEvent. onEvent
 * applies the filters, turns optional JSON parameters into a string map, logs the event, and can
 * also write a debug line and show a toast. onUniqueCustomEvent adds a once-only guard kept in
 * SharedPreferences.
 */
package com.telvinix.flurry;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlurryAgentWrapper extends TelvinixWrapper {

	
	private static final String TAG = "TelvinixFlurryWrapper";

	private static final String FLURRY_API_KEY = "flurry_app_id";
	private static final String FLURRY_SHOW_TOASTS = "show_toasts";
	private static final String FLURRY_WRITE_LOG = "write_log";
	private static final String FLURRY_WHITE_LIST = "white_list";
	private static final String FLURRY_BLACK_LIST = "black_list";
	private static final String FLURRY_EVENT_NODE_NAME = "event";
	private static final String FLURRY_EVENT_NODE_ID_ATTR = "id";

	private static final String PREFERENCES = "flurry_prefs";
	
	private static final String BAD_DEVICE_ID = "9774d56d682e549c";
	
	private String mApiKey;
	private boolean mShowToasts = false;
	private boolean mWriteLog = false;
		
	/**
	 * Event names that onEvent lets through or drops, filled only by init. They are compared with
	 * the final built name, so buying gold must be listed as IAP_gold_Buy.
	 */
	private ArrayList<String> mWhiteList = new ArrayList<String>();
	private ArrayList<String> mBlackList = new ArrayList<String>();
	
	/**
	 * Takes the id attribute of each direct child named event and ignores event elements with no
	 * id. Duplicates are kept, which does not change the contains checks.
	 */
	private void readEventsToFilter(Node config, ArrayList<String> filterList){
		NodeList events = config.getChildNodes();
		for (int i = 0; i < events.getLength(); ++i) {
			Node event = events.item(i);
			if (FLURRY_EVENT_NODE_NAME.equals(event.getNodeName())) {
				Node id = event.getAttributes().getNamedItem(FLURRY_EVENT_NODE_ID_ATTR);
				if (id != null) {
					filterList.add(id.getNodeValue());
				}
			}
		}
	}
	
	private void printEventFilterToLog(String filterType, ArrayList<String> filterList){
		if (mWriteLog) {
			Log.d(TAG, filterType + ": " + filterList);
		}
	}
	
	@Override
	public void load() throws TelvinixException {
		mApiKey = getStringResource(FLURRY_API_KEY);
	}

	@Override
	public void init(Node config) throws TelvinixException {
		NamedNodeMap attrs = config.getAttributes();
		Node attr = attrs.getNamedItem(FLURRY_SHOW_TOASTS);
		// Only the exact value "true" turns the flag on; any other value, or no attribute, leaves
		// it off.
		mShowToasts = attr != null && "true".equals(attr.getNodeValue());
		attr = attrs.getNamedItem(FLURRY_WRITE_LOG);
		mWriteLog = attr != null && "true".equals(attr.getNodeValue());

		NodeList children = config.getChildNodes();
		// Several white_list or black_list children all append to the same list.
		for (int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			if (FLURRY_WHITE_LIST.equals(child.getNodeName())) {
				readEventsToFilter(child, mWhiteList);
			} else if (FLURRY_BLACK_LIST.equals(child.getNodeName())) {
				readEventsToFilter(child, mBlackList);
			}
		}
		printEventFilterToLog(FLURRY_WHITE_LIST, mWhiteList);
		printEventFilterToLog(FLURRY_BLACK_LIST, mBlackList);

		FlurryAgent.setLogEnabled(mWriteLog);
		// mApiKey comes from load; if load has not run, it is still null here.
		FlurryAgent.init(getApplicationContext(), mApiKey);
	}

	@Override
	public void onStart() {
		FlurryAgent.onStartSession(getContext());
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(getContext());
	}

	public void onNewsletter(){
		String eventName = "Subscribe_Tap";
		onEvent(eventName);
	}
	
    public void onRateIt()
    {
		String eventName = "RateIT_Yes";
		onEvent(eventName);
    }
    
    public void onRemindMeLater()
    {
		String eventName = "RateIT_Later";
		onEvent(eventName);
    }
    
    public void onNoThanks()
    {
		String eventName = "RateIT_No";
		onEvent(eventName);
    }

    public void onMoreGames(){
		String eventName = "MoreGames_Tap";
		onEvent(eventName);
	}
	
	public void onTwitterButton()
	{
	}

    public void onPurchaseButton(){
		String eventName = "IAPCatalog_Open";
		onEvent(eventName);
	}
	
    public void onFacebookButton()
    {
    }
    
    public void onStartUnlock(String unlockId)
    {
		// For unlockId "sword" this builds Unlock_sword_Buy.
		String eventName = "Unlock_" + unlockId + "_Buy";
		onEvent(eventName);
    }
    
    public void onUnlockCompleted(String unlockId)
    {
    }
    
    public void onUnlockScreenClose(String unlockId)
    {
		String eventName = "Unlock_" + unlockId + "_Close";
		onEvent(eventName);
    }
    
    public void onStartPurchase(String purchaseId)
    {
		String eventName = "IAP_" + purchaseId + "_Buy";
		onEvent(eventName);
    }
    
    public void onPurchaseCompleted(String purchaseId){
		String eventName = "IAP_" + purchaseId + "_Success";
		onEvent(eventName);
	}
	
    public void onPurchaseScreenClose(String purchaseId)
    {
		String eventName = "IAP_" + purchaseId + "_Close";
		onEvent(eventName);
    }
    
	public void onCustomEvent(String eventName){
		onEvent(eventName);
	}
	
	public void onUniqueCustomEvent(String eventName){
		// The event is sent first and marked afterwards. The mark is saved even when the lists
		// filtered the event out, so any later call with the same name is dropped.
		if (!hasUniqueEventOccured(eventName)){
			onEvent(eventName);
			saveUniqueEvent(eventName);
		}
	}
	
	private boolean hasUniqueEventOccured(String eventName){
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// The event name itself is the preference key, and any stored value other than "occured"
		// counts as not yet seen.
		String state = prefs.getString(eventName, "");
		if (state.equals("occured")){
			return true;
		}
		else{
			return false;
		}
	}
	
	private void saveUniqueEvent(String eventName){
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(eventName, "occured");
		// commit writes synchronously, so the mark is stored before this method returns.
		editor.commit();
	}
	
	public void onCustomEvent(String eventName, String jsonParams){
		onEvent(eventName, jsonParams);
	}
	
	public void onButtonTellAFriend()
	{
		String eventName = "InviteFriend_Tap";
		onEvent(eventName);
	}
	
	public void onFacebookCancel()
	{
	}
	
	public void onFacebookSend()
	{
	}
	


	public void onLevelStart(String levelName)
	{
		String eventName = "Level_" + levelName + "_Start";
		onEvent(eventName);
	}
	
	public void onLevelComplete(String levelName)
	{
		String eventName = "Level_" + levelName + "_Complete";
		onEvent(eventName);
	}
	
	public void onChapterStart(String chapterName)
	{
		String eventName = "Chapter_" + chapterName + "_Start";
		onEvent(eventName);
	}
	
	public void onChapterComplete(String chapterName)
	{
		String eventName = "Chapter_" + chapterName + "_Complete";
		onEvent(eventName);
	}
	
	private void onEvent(final String eventName, String jsonParams)
	{
		// A non-empty white list lets only its events through; the black list drops its events.
		if (!mWhiteList.isEmpty() && !doesFilterListContainsEvent(mWhiteList, eventName)) {
			return;
		}
		// The black list is checked even when the white list passed, so a name in both lists is
		// dropped.
		if (doesFilterListContainsEvent(mBlackList, eventName)) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		if (jsonParams != null) {
			try {
				// Each top-level value is stored as a string through optString. If the JSON is
				// malformed, only an error is logged and the event is still sent, with no
				// parameters.
				JSONObject json = new JSONObject(jsonParams);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					params.put(key, json.optString(key));
				}
			} catch (JSONException e) {
				Log.e(TAG, "Bad event parameters: " + jsonParams);
			}
		}
		// An empty map, from null, "{}" or bad JSON, selects the logEvent overload without
		// parameters.
		if (params.isEmpty()) {
			FlurryAgent.logEvent(eventName);
		} else {
			FlurryAgent.logEvent(eventName, params);
		}
		if (mWriteLog) {
			Log.d(TAG, "Event: " + eventName + " " + params);
		}
		if (mShowToasts) {
			// The toast is built and shown on the UI thread through runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), "Flurry: " + eventName, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	private void onEvent(String eventName)
	{
		onEvent(eventName, null);
	}
	
	private boolean doesFilterListContainsEvent(ArrayList<String> filterList, String eventName)
	{
		return filterList.contains(eventName);
	}
	
	private boolean isBadAndroidId(Context ctx) {
		String androidId = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return true;
		}
		if (androidId.equals(BAD_DEVICE_ID)) {
			return true;
		}
		return false;
	}

}
