/* Stand-in for the Appodeal ads SDK's rewarded video callbacks (see Appodeal). */
package com.appodeal.ads;

public interface RewardedVideoCallbacks {
	void onRewardedVideoLoaded(boolean isPrecache);
	void onRewardedVideoFailedToLoad();
	void onRewardedVideoShown();
	void onRewardedVideoFinished(double amount, String name);
	void onRewardedVideoClosed(boolean finished);
	void onRewardedVideoClicked();
	void onRewardedVideoExpired();
}
