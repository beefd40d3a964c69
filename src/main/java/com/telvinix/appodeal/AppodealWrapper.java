/*
 * Connects the Appodeal ad SDK to the game. load reads the app id, and init needs it, so load must
 * run before init. prepare shows the terms screen until an answer is stored, and
 * handleActivityResult stores that answer in the same preferences file before running the callback
 * that prepare held. init then starts the SDK with the stored personalization choice.
 * Rewarded-video outcomes, whether from SDK callbacks or from a show that could not start, are
 * posted to the game thread as codes for a native method, and two flags track banner state.
 */
package com.telvinix.appodeal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class AppodealWrapper extends TelvinixWrapper {
	
	private static final String TAG = "TelvinixAppodealWrapper";
	
	/**
	 * Name of the preferences file; the two keys below hold whether the terms were answered and
	 * whether ads may be personalized.
	 */
	private static final String APPODEAL_TERMS_ID = "appodeal_terms";
    private static final String APPODEAL_CONFIRMED_ID = "appodeal_confirmed";
    private static final String APPODEAL_PERSONALIZE_ID = "appodeal_personalize";
    
    private static final String DEBUG           = "debug";
	private static final String LOG_ENABLED     = "write_log";
	private static final String BANNER_TYPE     = "banner_type";
    
    private static final String APPID_KEY 		= "appodeal_app_id";
    
    /**
     * Codes passed to the native showRewardedVideoResult: 0 when the video is watched to the end,
     * 1 when it is closed early, 2 when no video could be loaded or shown.
     */
    private static int RETURN_SUCCESS 			= 0;
    private static int RETURN_FAIL				= 1;
    private static int RETURN_NO_VIDEO			= 2;
    
    /**
     * Set by prepare while the terms screen is open; handleActivityResult runs it once and clears
     * it.
     */
    private OnPreparedCallback m_onPrepared 	= null;
    /**
     * True only between starting the terms screen and handling its result, so results with the
     * same request code are otherwise ignored.
     */
    private boolean mTermsShowing 				= false;
    private int mBannerType 					= Appodeal.BANNER_BOTTOM;
    /**
     * mShowBanner records that the game wants a banner, and mBannerShown that the SDK reported one
     * on screen; hideBanner clears both.
     */
    private boolean mShowBanner 				= false;
    private boolean mBannerShown 				= false;

    private String mAppId;
    
	@Override
	public void load() throws TelvinixException {
		mAppId 		= getStringResource(APPID_KEY);
    	
		// An empty id throws here, so init is never reached with an empty app id.
		if(mAppId.isEmpty()){
            throw new TelvinixException();
        }
    }

	@Override
    public void prepare(OnPreparedCallback callback) {
    	// The same prefs file is read in init and written in handleActivityResult.
    	SharedPreferences prefs = getGameActivity().getActivity().getSharedPreferences(APPODEAL_TERMS_ID, Context.MODE_PRIVATE);
    	// Defaults to false, so the terms screen is shown on first run and after any unanswered
    	// result.
    	boolean termsConfirmed 	= prefs.getBoolean(APPODEAL_CONFIRMED_ID, false);
    	
    	if (!termsConfirmed) {
        	m_onPrepared 		= callback;
            mTermsShowing 		= true;

            Intent intent		= new Intent(getGameActivity().getActivity(), AppodealTermsActivity.class);
            getGameActivity().getActivity().startActivityForResult(intent, AppodealTermsActivity.APPODEAL_REQUEST_PERSONALIZED);
        } else if (callback != null) {
            callback.onPrepared();
        }
    }
    
	@Override
    public void init(Node i_extra) throws TelvinixException{
		// banner_type values other than top or bottom leave the current type, which is bottom by
		// default.
		Node attr 		= i_extra.getAttributes().getNamedItem(BANNER_TYPE);
		if (attr != null) {
			String bannerType = attr.getNodeValue();
		   	switch(bannerType)
		   	{
		    	case "top":
		    		mBannerType = Appodeal.BANNER_TOP;
		    		break;
		    	case "bottom":
		    		mBannerType = Appodeal.BANNER_BOTTOM;
		    		break;
		   	}
	 	}
		
		SharedPreferences prefs	= getGameActivity().getActivity().getSharedPreferences(APPODEAL_TERMS_ID, Context.MODE_PRIVATE);
	    // No stored answer reads as true; a stored Yes gives true and a stored No gives false.
	    boolean personalize 	= prefs.getBoolean(APPODEAL_PERSONALIZE_ID, true);
	    Appodeal.disableLocationPermissionCheck();
	    // Automatic caching covers only interstitials and rewarded videos, not banners.
	    Appodeal.setAutoCache(Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO, true);
	    // The ad mask adds the chosen banner type, e.g. INTERSTITIAL | REWARDED_VIDEO |
	    // BANNER_TOP, and the last argument passes the stored personalization choice.
	    Appodeal.initialize(getGameActivity().getActivity(), mAppId, Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO | mBannerType, personalize);
	
	   	attr = i_extra.getAttributes().getNamedItem(DEBUG);
	   	// Only the exact string "true" gets past this check, so parseBoolean below always yields
	   	// true.
	   	if(attr != null && "true".equals(attr.getNodeValue())){
	   		Log.d(TAG, "Appodeal: TestingEnabled");
	   		Appodeal.setTesting(Boolean.parseBoolean(attr.getNodeValue()));
	   	}
	
	   	attr = i_extra.getAttributes().getNamedItem(LOG_ENABLED);
	   	if(attr != null && "true".equals(attr.getNodeValue())){
	   		Log.d(TAG, "Appodeal: LogsEnabled");
	   		Appodeal.setLogLevel(com.appodeal.ads.utils.Log.LogLevel.debug);
	   	}
	   	
	    // A load failure reports code 2, a finished video code 0, and an early close code 1.
	    Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {

	    	@Override
	    	public void onRewardedVideoLoaded(boolean isPrecache) {
	    		// Called when rewarded video is loaded
	    		Log.d("Appodeal", "onRewardedVideoLoaded");
	    	}

	    	@Override
	    	public void onRewardedVideoFailedToLoad() {
	    		// Called when rewarded video failed to load
	    		Log.d("Appodeal", "onRewardedVideoFailedToLoad");
	    		onShowRewardedVideoResult(RETURN_NO_VIDEO);
	    	}

	    	@Override
	    	public void onRewardedVideoShown() {
	    		// Called when rewarded video is shown
	    		Log.d("Appodeal", "onRewardedVideoShown");
	    	}

	    	@Override
	    	public void onRewardedVideoFinished(double amount, String name)
	    	{
	    		// Called when rewarded video is finished
	    		// amount - amount of reward for finished video
	    		// name - type of reward for finished video
	    		Log.d("Appodeal", "onRewardedVideoFinished");
	    		onShowRewardedVideoResult(RETURN_SUCCESS);
	    	}

	    	@Override
	    	public void onRewardedVideoClosed(boolean finished)
	    	{
	    		// Called when rewarded video is closed
	    		// finished - is rewarded video fully watched
	    		Log.d("Appodeal", "onRewardedVideoClosed");
	    		// A finished video was already reported by onRewardedVideoFinished.
	    		if (!finished)
	    			onShowRewardedVideoResult(RETURN_FAIL);
	    	}

			@Override
			public void onRewardedVideoClicked() {
				// Called when rewarded video is clicked
				Log.d("Appodeal", "onRewardedVideoClicked");
			}

			@Override
			public void onRewardedVideoExpired() {
				// Called when rewarded video is expired
				Log.d("Appodeal", "onRewardedVideoExpired");
			}
	    });
	   	
	   	Appodeal.setBannerCallbacks(new BannerCallbacks()
	   	{
            @Override
            public void onBannerLoaded(int height, boolean isPrecache) {
                // Called when banner is loaded
            	if(mShowBanner && !mBannerShown)
            		showBanner();
            }

            @Override
            public void onBannerFailedToLoad() {
                // Called when banner failed to load
            }

            @Override
            public void onBannerShown() {
                // Called when banner is shown
            	mBannerShown = true;
            }

            @Override
            public void onBannerClicked() {
                // Called when banner is clicked
            }

            @Override
            public void onBannerExpired() {	
                // Called when banner is expired
            	Log.d("Appodeal", "onBannerExpired");
            }
        });
	   		   	
	    Log.d(TAG, "Appodeal inited");	
    }

	@Override
    public void onResume() {
        super.onResume();
        // Restores the banner only if one was on screen; hideBanner clears this flag, so a hidden
        // banner stays hidden.
        if(mBannerShown)
        	Appodeal.onResume(getGameActivity().getActivity(), mBannerType);
    }
    
    public void showInterstitial() {
    	boolean showResult = Appodeal.show(getGameActivity().getActivity(), Appodeal.INTERSTITIAL);
        Log.d(TAG, "showInterstital call result: " + showResult);
    }
    
    public void showRewardedVideo()
    {
    	// A missing ad or a refused show reports code 2 at once; otherwise the SDK callbacks
    	// report the outcome later.
    	if (isRewardedVideoAvailable())
    	{
	    	boolean showResult = Appodeal.show(getGameActivity().getActivity(), Appodeal.REWARDED_VIDEO);
	    	Log.d(TAG, "showRewardedVideo call result: " + showResult);
	    	
	    	if (!showResult)
	    		onShowRewardedVideoResult(RETURN_NO_VIDEO);
    	}
    	else
    		onShowRewardedVideoResult(RETURN_NO_VIDEO);
    }
    
    // Shows the banner now if loaded; otherwise it is shown once it loads
    public void showBanner()
    {
    	// mShowBanner is set even after a direct show, so onBannerLoaded repeats the show while
    	// mBannerShown is still false.
    	if (isBannerAvailable())
    		Appodeal.show(getGameActivity().getActivity(), mBannerType);
        mShowBanner = true;
    }
    
    public void hideBanner()
    {
    	// Both flags are cleared first, so neither onBannerLoaded nor onResume brings the banner
    	// back.
    	mShowBanner = false;
    	mBannerShown = false;
    	Appodeal.hide(getGameActivity().getActivity(), mBannerType);
    }
    
    public boolean isInterstitialAdAvailable(){
    	return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
    }
    
    public boolean isRewardedVideoAvailable(){
    	return Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
    }
    
    public boolean isBannerAvailable(){
    	return Appodeal.isLoaded(mBannerType);
    }
    
    private void onShowRewardedVideoResult(final int _return_code)
	{
		// The native result is delivered on the game thread, tagged with this tool's id as its
		// source.
		getGameActivity().getCallback().postToGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "Appodeal showRewardVideoResult: " + _return_code);
				showRewardedVideoResult(getTelvinixTools().getId(), _return_code);
			}
		});
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The parent handles every result first; only the terms screen result is handled below.
		super.handleActivityResult(requestCode, resultCode, data);
        if (mTermsShowing && requestCode == AppodealTermsActivity.APPODEAL_REQUEST_PERSONALIZED) {
            boolean confirmed 		 = false;
            boolean personalization  = false;
            // Any other code, such as a cancel, stores confirmed false and personalization false,
            // so the next prepare shows the terms screen again.
            switch (resultCode) {
                case AppodealTermsActivity.APPODEAL_RESULT_YES:
                    confirmed 		 = true;
                    personalization = true;
                    break;
                case AppodealTermsActivity.APPODEAL_RESULT_NO:
                    confirmed 		 = true;
                    personalization = false;
                    break;
            }
            
            SharedPreferences prefs = getGameActivity().getActivity().getSharedPreferences(APPODEAL_TERMS_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(APPODEAL_CONFIRMED_ID, confirmed);
            editor.putBoolean(APPODEAL_PERSONALIZE_ID, personalization);
            // commit writes synchronously, so the answer is saved before the prepared callback
            // runs.
            editor.commit();

            mTermsShowing = false;
            if(m_onPrepared != null)
            {
            	m_onPrepared.onPrepared();
            	// Cleared after the call so that a later result cannot run it a second time.
            	m_onPrepared = null;
            }
        }
    }
    
	/**
	 * Implemented in native code; receives the source id and one of the RETURN_ codes.
	 */
	public static native void showRewardedVideoResult(String source, int result);
	
}
