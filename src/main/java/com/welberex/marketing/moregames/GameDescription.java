/*
 * Holds one entry for the more-games list: a name, a package name or web link, an image URL and a
 * set of categories. Static factories build ordinary games, banners and running games from JSON,
 * filling absent fields with empty strings. ShowInStore then opens the entry in a store app or a
 * browser.
 */
package com.welberex.marketing.moregames;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameDescription
{
	/**
	 * Referrer parameter appended to each store link that ShowInStore builds.
	 */
	private final String STATISTIC_POSTFIX = "&referrer=utm_source%3DMoreGames";

	private String mGameName;
	private String mPackageName;
	private String mImageURL;
	private Set<GameCategory> mGameCategories;
	
	public GameDescription(String gameName, String packageName, String imageURL, GameCategory gameCategory)
	{
		mGameName = gameName;
		mPackageName = packageName;
		mImageURL = imageURL;
		
		mGameCategories = EnumSet.noneOf( GameCategory.class );
		mGameCategories.add( gameCategory );
	}
	
	public GameDescription(String gameName, String packageName, String imageURL, Set<GameCategory> gameCategories)
	{
		mGameName = gameName;
		mPackageName = packageName;
		mImageURL = imageURL;
		
		// The caller's set is stored as given, so later changes to it show through
		// getGameCategories.
		mGameCategories = gameCategories;
	}
	
	public static GameDescription gameFromJson( JSONObject json )
	{
		String name = json.optString( "name", "" );
		String packageName = json.optString( "package_name", "" );
		String imageUrl = json.optString( "icon", "" );
		JSONArray categories_array = json.optJSONArray( "categories" );
		Set<GameCategory> game_categories = EnumSet.noneOf( GameCategory.class );
		// A game without categories gets none.
		for( int i = 0; categories_array != null && i < categories_array.length(); i++ )
		{
			String cur_category = categories_array.optString( i );
			// Category names match enum constants regardless of case, so "puzzle" becomes PUZZLE.
			// An unknown name makes valueOf throw IllegalArgumentException, and so does the empty
			// string optString returns for a missing item.
			GameCategory category = GameCategory.valueOf( cur_category.toUpperCase( Locale.US ) );
			game_categories.add( category );
		}
		// Banners come only from bannerFromJson; a game whose categories include BANNER is
		// rejected with an exception.
		if( game_categories.contains( GameCategory.BANNER ) )
			throw( new RuntimeException( "Banner category in game: " + name ) );
		
		return new GameDescription( name, packageName, imageUrl, game_categories );
	}
	
	public static GameDescription bannerFromJson( JSONObject json )
	{
		String packageName = json.optString( "package_name", "" );
		String imageUrl = json.optString( "image", "" );
		return new GameDescription( "", packageName, imageUrl, GameCategory.BANNER );
	}
	
	public static GameDescription runningGameFromJson(JSONObject json)
	{
		String name = json.optString( "name", "" );
		String imageUrl = json.optString( "icon", "" );
		return new GameDescription( name, "", imageUrl, GameCategory.RUNNING_GAME );
	}
	
	public String getGameName()
	{
		return mGameName;
	}
	
	public String getPackageName()
	{
		return mPackageName;
	}
	
	public String getImageURL()
	{
		return mImageURL;
	}
	
	public Set<GameCategory> getGameCategories()
	{
		return mGameCategories;
	}
	
	public void ShowInStore( Context context )
	{
		if( mPackageName.startsWith( "http://" ) )
		{
			context.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( mPackageName ) ) );
		}
		else
		{
			try 
			{
				// The market scheme opens the store app; if no activity handles it, the catch
				// falls back to the store's web page with the same query.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName + STATISTIC_POSTFIX)));
			} 
			catch (ActivityNotFoundException anfe) 
			{
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mPackageName + STATISTIC_POSTFIX)));
			}    
		}
	}
}
