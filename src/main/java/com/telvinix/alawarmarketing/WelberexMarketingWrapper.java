/*
 * Fetches a JSON list of related games and banners for this package and language, parses it, and
 * caches every image before the more-games screen may open. init registers the lifecycle callbacks
 * and starts the first request. showMoreApps either opens MoreGamesActivity with the raw JSON or,
 * while images are uncached, sets a pending flag and shows a wait screen, or re-requests after a
 * failure. Download and image results are posted to the UI thread, where OnReady and OnFail clear
 * the pending flag and hide the wait screen.
 */
package com.telvinix.alawarmarketing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.welberex.marketing.moregames.FeedbackActivity;
import com.welberex.marketing.moregames.GameDescription;
import com.welberex.marketing.moregames.ImageHolder;
import com.welberex.marketing.moregames.MoreGamesActivity;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class WelberexMarketingWrapper extends TelvinixWrapper
{

	private static final String TAG = "WelberexMarketingWrapper";
	
	private String mJSONString;
	/**
	 * Number of image fetches still outstanding; when it reaches zero on the UI thread the cache
	 * is marked ready.
	 */
	private int mActiveDownloadsCount = 0;
	private ImageHolder mImageHolder;
	private boolean mImageCached = false;
	/**
	 * Set when a show was asked for before the images were ready, so OnReady can replay it.
	 */
	private boolean mNeedShowMoreApps = false;
	private boolean mFailedToLoad = false;
	private MoreGamesActivityLifecycleCallbacks mLifecycleCallbacks;
	
	@Override
	public void init(Node element)
	{
		mLifecycleCallbacks = new MoreGamesActivityLifecycleCallbacks(this, getGameActivity().getActivity());
		getGameActivity().getActivity().getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
		
		mImageHolder = ImageHolder.getInstance();
		mImageHolder.init(getApplicationContext());
		
		requestGameList();
	}

	public void showMoreApps()
	{
		// A request is deferred until every image is cached; after a failed load a fresh request
		// is sent, otherwise the wait screen stays up until OnReady or OnFail.
		if (!mImageCached)
		{
			this.mNeedShowMoreApps = true;
			if (mFailedToLoad)
				requestGameList();
			else
				getTelvinixTools().showWaitActivity();
			return;
		}
		this.runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				Intent intent = new Intent(getContext(), MoreGamesActivity.class);
				intent.putExtra("json", mJSONString);
				getGameActivity().getActivity().startActivity(intent);
				Log.i(TAG, "More Games shown");
			}
		});

	}
	
	public void showFeedback()
	{
		this.runOnUiThread(new Runnable()
		{		
			@Override
			public void run()
			{
				Intent intent = new Intent(getContext(), FeedbackActivity.class);
				getGameActivity().getActivity().startActivity(intent);
				Log.i(TAG, "Feedback shown");
			}
		});
	}
	
	private void requestGameList()
	{
		new AsyncTask<String, Void, String>()
		{
			@Override
			protected String doInBackground(String... params)
			{
				try
				{
					// The two execute arguments fill the path: the package name first, then the
					// default locale's language code.
					String url = String.format("https://games.example/getGames/%s/%s", params[0], params[1]);	
					return getContent(url);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Any IOException yields an empty string, which onInfoReceive treats as a failed
				// load.
				return "";
			}
			
			@Override
			protected void onPostExecute(final String result)
			{
				WelberexMarketingWrapper.this.runOnUiThread(new Runnable()
				{	
					@Override
					public void run()
					{
						onInfoReceive(result);
					}
				});
			}
			
			private String getContent(String url) throws IOException
			{
				Log.d(TAG, "url: " + url);
		        BufferedReader reader = null;
		        try
		        {
		        	HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		            c.setRequestMethod("GET");
		            // A read that stalls for ten seconds throws, which ends in the empty-result
		            // path.
		            c.setReadTimeout(10 * 1000);
		            c.connect();
		            reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
		            StringBuilder buf = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null)
		            {
		                // readLine strips line terminators, so a multi-line response is joined
		                // without newlines; a cancelled task returns what was read so far.
		                buf.append(line);
		                if (isCancelled())
		                	break;
		            }
		            return buf.toString();
		         }
		        finally
		        {
		            if (reader != null)
		                reader.close();
		        }
			 }

		}.execute(getGameActivity().getActivity().getPackageName(), Locale.getDefault().getLanguage());
	}
	
	private void OnFail()
	{
		mFailedToLoad = true;
		// A pending show is dropped rather than retried; the next showMoreApps call re-requests
		// because mFailedToLoad is set.
		if (mNeedShowMoreApps)
		{
			mNeedShowMoreApps = false;
			getTelvinixTools().hideWaitActivity();
		}
	}
	
	private void OnReady()
	{
		if (mNeedShowMoreApps)
		{
			mNeedShowMoreApps = false;
			getTelvinixTools().hideWaitActivity();
			showMoreApps();
		}
	}
	
	private void onInfoReceive(String JSONString)
	{
		mFailedToLoad = false;
		mJSONString = JSONString;
		
		if (mJSONString.isEmpty())
		{
			Log.e(TAG, "Empty json object.");
			OnFail();
			return;
		}
		
		Log.d(TAG, JSONString);
		List<GameDescription> games = new ArrayList<GameDescription>();
        List<GameDescription> banners = new ArrayList<GameDescription>();
        List<GameDescription> runningGame = new ArrayList<GameDescription>();
        
		try
		{
			JSONObject root = new JSONObject(JSONString);
            JSONObject data = root.getJSONObject("data");
            // The response must hold a data object with the running game plus related and banners
            // arrays; any missing key throws JSONException and the whole load fails.
            runningGame.add(GameDescription.runningGameFromJson(data));
        	JSONArray jgames = data.getJSONArray("related");
            for (int i = 0; i < jgames.length(); ++i)
            {
                JSONObject jgame = jgames.getJSONObject(i);
                GameDescription g = GameDescription.gameFromJson(jgame);
                games.add(g);
            }

            JSONArray jbanners = data.getJSONArray("banners");
            for (int i = 0; i < jbanners.length(); ++i)
            {
                JSONObject jbanner = jbanners.getJSONObject(i);
                GameDescription banner = GameDescription.bannerFromJson(jbanner);
                banners.add(banner);
            }
		} 
		catch (JSONException e)
		{
			Log.e(TAG, "Invalid json object: " + JSONString);
			e.printStackTrace();
			OnFail();
			return;
		}
		
		Log.d(TAG, "games size: " + String.valueOf(games.size()));
		Log.d(TAG, "banners size: " + String.valueOf(banners.size()));

		// There is one fetch per description; for example, 1 running game, 4 related games and 2
		// banners give 7, and the cache is ready only after seven onReady callbacks.
		mActiveDownloadsCount = banners.size() + games.size() + runningGame.size();
		if (mActiveDownloadsCount == 0)
		{
			mImageCached = true;
			OnReady();
		}
		else
		{
	    	// Shows the wait screen when a show is pending, such as after a retry started from
	    	// showMoreApps.
	    	if (mNeedShowMoreApps)
	    		getTelvinixTools().showWaitActivity();
			cacheImages(banners);
			cacheImages(games);
			cacheImages(runningGame);
		}
	}

	private void cacheImages(List<GameDescription> descriptions)
	{
		for (GameDescription d : descriptions)
		{
			mImageHolder.getImage(d.getImageURL(), new ImageHolder.OnImageReadyCallback()
			{	
				@Override
				public void onReady(Bitmap bitmap)
				{
					runOnUiThread(new Runnable()
					{	
						@Override
						public void run()
						{
							// Runs on the UI thread, so the counter is only changed there.
							mActiveDownloadsCount--;
							if (mActiveDownloadsCount == 0)
							{
								mImageCached = true;
								OnReady();
							}
						}
					});
				}
				
				@Override
				public void OnFail()
				{
					WelberexMarketingWrapper.this.runOnUiThread(new Runnable()
					{	
						@Override
						public void run()
						{
							WelberexMarketingWrapper.this.OnFail();
						}
					});
				}
			});
 		}
	}
}
