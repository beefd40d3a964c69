/*
 * Counts the application's activities that are resumed and not yet paused. When the main activity
 * returns after that count has sat at zero for over five minutes, it asks the wrapper to show more
 * games. onActivityPaused records the time the count drops to zero, and onActivityResumed checks
 * that time before incrementing.
 */
package com.telvinix.alawarmarketing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class MoreGamesActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{

	
	private WelberexMarketingWrapper mWrapper;
	private Activity mMainActivity;
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * 300 * 1000 milliseconds, which is five minutes.
	 */
	private final long TIME_IN_BACKGROUND = 300 * 1000;
	
	private int mVisibleActivities = 0;
	/**
	 * Starting at Long.MAX_VALUE makes the current time minus the start negative, so the first
	 * resume never shows more games.
	 */
	private long mStartTime = Long.MAX_VALUE;
	
	public MoreGamesActivityLifecycleCallbacks(WelberexMarketingWrapper wrapper, Activity mainActivity)
	{
		mWrapper = wrapper;
		mMainActivity = mainActivity;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if (mVisibleActivities > 0)
		{
			mVisibleActivities--;
			if(mVisibleActivities == 0)
				mStartTime = System.currentTimeMillis();
		}
		else
		{
			Log.e(TAG, "Paused activities more than resumed");
		}
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		// Only the resume that ends a fully backgrounded spell is checked, and only when it is the
		// main activity.
		if (mVisibleActivities == 0)
		{
			if (activity == mMainActivity)
			{
				long current = System.currentTimeMillis();
				if ( current - mStartTime > TIME_IN_BACKGROUND)
				{
					mWrapper.showMoreApps();
				}
			}
		}
		
		mVisibleActivities++;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

}
