/*
 * Stand-in for the Appodeal ads SDK (an ad service, not served here): only the members the game
 * calls. initialize caches the given ad types, a banner only when a banner type is given; show
 * plays a rewarded video to its end through the callbacks and puts a banner at the top or bottom
 * of the activity; autocached types load again after they are shown; loaded ads stay loaded when
 * initialize runs again, and onResume shows the banner in the given activity again.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appodeal.ads.utils.Log;

public class Appodeal {
	public static final int INTERSTITIAL = 3;
	public static final int BANNER_BOTTOM = 8;
	public static final int BANNER_TOP = 16;
	public static final int REWARDED_VIDEO = 128;
	private static final int BANNER = BANNER_BOTTOM | BANNER_TOP;

	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static int sLoaded;
	private static int sAutoCache;
	private static boolean sTesting;
	private static Log.LogLevel sLogLevel = Log.LogLevel.none;
	private static RewardedVideoCallbacks sRewardedVideoCallbacks;
	private static BannerCallbacks sBannerCallbacks;
	private static TextView sBannerView;

	public static void disableLocationPermissionCheck() {
	}

	public static void setAutoCache(int adTypes, boolean autoCache) {
		sAutoCache = autoCache ? (sAutoCache | adTypes) : (sAutoCache & ~adTypes);
	}

	public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
		cache(adTypes);
	}

	public static void setTesting(boolean testing) {
		sTesting = testing;
	}

	public static void setLogLevel(Log.LogLevel logLevel) {
		sLogLevel = logLevel;
	}

	public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
		sRewardedVideoCallbacks = callbacks;
	}

	public static void setBannerCallbacks(BannerCallbacks callbacks) {
		sBannerCallbacks = callbacks;
	}

	public static boolean isLoaded(int adTypes) {
		return (sLoaded & adTypes) != 0;
	}

	public static boolean show(Activity activity, int adType) {
		if (!isLoaded(adType)) {
			return false;
		}
		if ((adType & BANNER) != 0) {
			showBanner(activity, adType);
			return true;
		}
		sLoaded &= ~adType;
		if (adType == REWARDED_VIDEO) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					if (sRewardedVideoCallbacks != null) {
						sRewardedVideoCallbacks.onRewardedVideoShown();
						sRewardedVideoCallbacks.onRewardedVideoFinished(1, "reward");
						sRewardedVideoCallbacks.onRewardedVideoClosed(true);
					}
				}
			});
		}
		if ((sAutoCache & adType) != 0) {
			cache(adType);
		}
		return true;
	}

	public static void hide(Activity activity, int adType) {
		if (sBannerView != null && sBannerView.getParent() != null) {
			((ViewGroup) sBannerView.getParent()).removeView(sBannerView);
		}
	}

	public static void onResume(Activity activity, int adType) {
		show(activity, adType);
	}

	private static void showBanner(Activity activity, int adType) {
		hide(activity, adType);
		sBannerView = new TextView(activity);
		sBannerView.setText(sTesting ? "Test ad" : "Ad");
		sBannerView.setTextColor(Color.BLACK);
		sBannerView.setBackgroundColor(Color.YELLOW);
		sBannerView.setGravity(Gravity.CENTER);
		int gravity = adType == BANNER_TOP ? Gravity.TOP : Gravity.BOTTOM;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(sBannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sBannerCallbacks != null) {
					sBannerCallbacks.onBannerShown();
				}
			}
		});
	}

	private static void cache(final int adTypes) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				sLoaded |= adTypes;
				if ((adTypes & REWARDED_VIDEO) != 0 && sRewardedVideoCallbacks != null) {
					sRewardedVideoCallbacks.onRewardedVideoLoaded(false);
				}
				if ((adTypes & BANNER) != 0 && sBannerCallbacks != null) {
					sBannerCallbacks.onBannerLoaded(50, false);
				}
			}
		});
	}
}
