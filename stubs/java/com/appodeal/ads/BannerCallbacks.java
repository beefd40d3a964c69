/* Stand-in for the Appodeal ads SDK's banner callbacks (see Appodeal). */
package com.appodeal.ads;

public interface BannerCallbacks {
	void onBannerLoaded(int height, boolean isPrecache);
	void onBannerFailedToLoad();
	void onBannerShown();
	void onBannerClicked();
	void onBannerExpired();
}
