/*
 * Builds the More Games screen from the JSON in the "json" intent extra. Its "data" object gives
 * the running game, a "related" array split into one weighted row per GameCategory that has games,
 * and a "banners" array laid out side by side. Each image is requested from ImageHolder and set on
 * its view when ready, and views for games with a package name open the store when tapped.
 * Malformed JSON is logged and the activity finishes.
 */
package com.welberex.marketing.moregames;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welberex.marketing.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the game list passed in the "json" extra: the running game, one row of related games for
 * each category, and the banners. Images come from ImageHolder, which has cached them.
 */
public class MoreGamesActivity extends Activity
{
	private static final String TAG = "MoreGamesActivity";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_more_games );

		findViewById( R.id.more_games_close ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				finish();
			}
		});

		try
		{
			// Any missing key or wrong type from here on throws JSONException and ends in
			// finish(), even if some views were already added.
			JSONObject data = new JSONObject( getIntent().getStringExtra( "json" ) ).getJSONObject( "data" );

			GameDescription runningGame = GameDescription.runningGameFromJson( data );
			( (TextView)findViewById( R.id.running_game_name ) ).setText( Html.fromHtml( runningGame.getGameName() ) );
			showImage( (ImageView)findViewById( R.id.running_game_image ), runningGame );

			List<GameDescription> games = new ArrayList<GameDescription>();
			JSONArray related = data.getJSONArray( "related" );
			for( int i = 0; i < related.length(); ++i )
				games.add( GameDescription.gameFromJson( related.getJSONObject( i ) ) );
			ViewGroup rows = (ViewGroup)findViewById( R.id.more_games_rows );
			// Rows follow enum order, and a game with several categories appears in each matching
			// row: a game tagged NEW and TOP shows in both.
			for( GameCategory category : GameCategory.values() )
			{
				List<GameDescription> row = new ArrayList<GameDescription>();
				for( GameDescription game : games )
					if( game.getGameCategories().contains( category ) )
						row.add( game );
				if( row.isEmpty() )
					continue;
				GameListView rowView = new GameListView( this );
				rowView.AddGames( row );
				// Height 0 with weight 1 gives each row an equal share of the space the
				// LinearLayout parent distributes.
				rows.addView( rowView, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1 ) );
			}

			JSONArray banners = data.getJSONArray( "banners" );
			ViewGroup bannersView = (ViewGroup)findViewById( R.id.more_games_banners );
			for( int i = 0; i < banners.length(); ++i )
			{
				ImageView banner = new ImageView( this );
				showImage( banner, GameDescription.bannerFromJson( banners.getJSONObject( i ) ) );
				// Width 0 with weight 1 gives each banner an equal share of the row's width.
				bannersView.addView( banner, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
			}
		}
		catch( JSONException e )
		{
			Log.e( TAG, "Invalid game list", e );
			finish();
		}
	}

	/**
	 * The bitmap is set whenever ImageHolder answers; a failure only logs and leaves the view
	 * without an image.
	 */
	private void showImage( final ImageView view, final GameDescription game )
	{
		ImageHolder.getInstance().getImage( game.getImageURL(), new ImageHolder.OnImageReadyCallback()
		{
			@Override
			public void onReady( Bitmap image )
			{
				view.setImageBitmap( image );
			}

			@Override
			public void OnFail()
			{
				Log.d( TAG, "Failed to get image " + game.getImageURL() );
			}
		});
		// An empty package name leaves the view without a click listener.
		if( game.getPackageName().length() > 0 )
		{
			view.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					game.ShowInStore( MoreGamesActivity.this );
				}
			});
		}
	}
}
