/*
 * Shows games as a horizontally scrolling row of tiles, each an icon loaded through ImageHolder
 * plus a caption, and a tap on a tile opens the game's store page. Construction inflates a
 * container layout as the scroll view's only child and swaps in a scroller with a fixed animation
 * time. AddGame inflates a tile and requests its image asynchronously. It also registers a layout
 * listener that sizes the tile from the view's current height.
 */
package com.welberex.marketing.moregames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.TextView;

import com.welberex.marketing.R;

import java.lang.reflect.Field;
import java.util.List;

public class GameListView extends HorizontalScrollView
{
	private static final String TAG = GameListView.class.getSimpleName();
	/**
	 * Duration in milliseconds forced on each scroll animation started through startScroll.
	 */
	private final int SCROLLER_DURATION = 1000;

	private LayoutInflater mLayoutInflater;
	private ViewGroup mGameList;
	
	public GameListView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		InitLayout();
		
		InitScroller();
	}
	
	public GameListView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		InitLayout();
		
		InitScroller();
	}
	
	public GameListView( Context context )
	{
		super( context );
		InitLayout();
		
		InitScroller();
	}
	
	/**
	 * Replaces HorizontalScrollView's private mScroller through reflection; if the field is absent
	 * or can't be set, the exceptions are swallowed and the stock scroller stays.
	 */
	private void InitScroller()
	{
		Field scrollerField;
		try
		{
			scrollerField = HorizontalScrollView.class.getDeclaredField( "mScroller" );
			scrollerField.setAccessible( true );
			OverScroller customScroller = new FixedDurationOverScroller( this.getContext(), SCROLLER_DURATION );
			scrollerField.set( this, customScroller );
		}
		catch( NoSuchFieldException e )
		{
		}
		catch( IllegalArgumentException e )
		{
		}
		catch( IllegalAccessException e )
		{
		}
	}

	private void InitLayout()
	{
		mLayoutInflater = LayoutInflater.from( getContext() );
		// Inflated without a parent and added as the single child a HorizontalScrollView allows;
		// mGameList is then looked up inside it.
		View elem = mLayoutInflater.inflate( R.layout.game_list_layout, null );
		addView( elem );
		mGameList = (ViewGroup)findViewById( R.id.game_list );
	}
	
	public void AddGame( final GameDescription game )
	{
		final View gameView = mLayoutInflater.inflate( R.layout.game_list_item_layout, null );
		// The callback may arrive after the tile is already shown; on success the icon replaces
		// the wait indicator, while on failure the indicator stays visible.
		ImageHolder.getInstance().getImage( game.getImageURL(), new ImageHolder.OnImageReadyCallback()
		{
			@Override
			public void onReady( final Bitmap image )
			{
				ImageView imageView = (ImageView)gameView.findViewById( R.id.image );
			 	imageView.setImageBitmap( image );
				imageView.setVisibility( VISIBLE );
				gameView.findViewById( R.id.wait ).setVisibility( GONE );
			}
			
			@Override
			public void OnFail()
			{
				Log.d( TAG, "Failed to get game image " + game.getImageURL() );
			}
		});
		gameView.setOnClickListener( new View.OnClickListener()
		{
			
			@Override
			public void onClick( View v )
			{
				game.ShowInStore( getContext() );
			}
		});
		getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
		{
			
			@Override
			public void onGlobalLayout()
			{
				ImageView imageView = (ImageView)gameView.findViewById( R.id.image );
				int new_size = (int)(GameListView.this.getMeasuredHeight() * 0.7);
				// Comparing first means requestLayout runs only when the height changes; it would
				// otherwise start another global layout and call this again. A 200 px tall list
				// gives a 140x140 icon and a caption 140 px wide and at least 60 px tall.
				if( imageView.getLayoutParams().height != new_size )
				{
					imageView.getLayoutParams().height = new_size;
					imageView.getLayoutParams().width = new_size;
					imageView.requestLayout();
					
					TextView text = (TextView)gameView.findViewById( R.id.text );
					text.setMaxWidth( new_size );
					text.setMinHeight( (int)( GameListView.this.getMeasuredHeight() * 0.3 ) );
					text.setSingleLine( false );
					text.getLayoutParams().width = new_size;
					text.requestLayout();
				}
			}
		});
		
		Typeface regular_font = Typeface.createFromAsset( getContext().getAssets(), "RegularFont.otf" );
		TextView textView = (TextView)gameView.findViewById( R.id.text );
		textView.setSingleLine( false );
		// Names are parsed as HTML, so markup in them is rendered and entities are decoded.
		textView.setText( Html.fromHtml( game.getGameName() ) );
		textView.setTypeface( regular_font );
		
		mGameList.addView( gameView );
	}
	
	public void AddGames( List<GameDescription> games )
	{
		for( GameDescription game: games )
		{
			AddGame( game );
		}
	}

	/**
	 * Both startScroll overloads discard any passed duration and use mDuration, so each scroll
	 * lasts the time given to the constructor.
	 */
	private class FixedDurationOverScroller  extends OverScroller 
	{
		private int mDuration = 250;

		public FixedDurationOverScroller(Context context, int duration) 
		{
			super(context);
			mDuration = duration;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) 
		{
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) 
		{
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}
}
