package com.telvinix.flurry;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.telvinix.TelvinixException;
import com.telvinix.tools.TelvinixWrapper;

import java.util.ArrayList;

import org.w3c.dom.Node;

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
		
	private ArrayList<String> mWhiteList = new ArrayList<String>();
	private ArrayList<String> mBlackList = new ArrayList<String>();
	
	private void readEventsToFilter(Node config, ArrayList<String> filterList){
	}
	
	private void printEventFilterToLog(String filterType, ArrayList<String> filterList){
	}
	
	@Override
	public void load() throws TelvinixException {

	}

	@Override
	public void init(Node config) throws TelvinixException {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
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
		if (!hasUniqueEventOccured(eventName)){
			onEvent(eventName);
			saveUniqueEvent(eventName);
		}
	}
	
	private boolean hasUniqueEventOccured(String eventName){
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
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
	
	public void onChapterStart(String levelName)
	{
		String eventName = "Chapter_" + levelName + "_Start";
		onEvent(eventName);
	}
	
	public void onChapterComplete(String levelName)
	{
		String eventName = "Chapter_" + levelName + "_Complete";
		onEvent(eventName);
	}
	
	private void onEvent(String eventName, String jsonParams)
	{
	}
	
	private void onEvent(String eventName)
	{
		onEvent(eventName, null);
	}
	
	private boolean doesFilterListContainsEvent(ArrayList<String> filterList, String eventName)
	{
		return false;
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
