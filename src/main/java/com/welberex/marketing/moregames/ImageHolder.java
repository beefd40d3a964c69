/*
 * Delivers bitmaps by URL through a memory cache, a disk cache and a downloader, queueing
 * callbacks per URL until a result arrives. getImage registers the callback, then answers from
 * memory, reads the saved file asynchronously, or starts a download. Each outcome reaches
 * imageReady or imageFailed, which notify and drop the whole queue for that URL. Downloaded
 * bitmaps are also saved as PNG through a temporary file. The shared instance needs init with a
 * Context before any getImage call that misses the memory cache, since locating cache files reads
 * that Context.
 */
package com.welberex.marketing.moregames;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageHolder implements BasicImageDownloader.OnImageLoaderListener
{
	private final String TAG = this.getClass().getSimpleName();
	private static ImageHolder sInstance;
	
	public interface OnImageReadyCallback
	{
		void onReady( Bitmap image );
		void OnFail();
	}
	
	private BasicImageDownloader mImageDownloader;
	/**
	 * Pending callbacks per URL; an entry lives only while a request for that URL is outstanding.
	 */
	private Map<String, List<OnImageReadyCallback>> mCallbacks;
	/**
	 * Bitmaps stay here until clearCache empties the whole map; no single entry is ever removed.
	 */
	private Map<String, Bitmap> mCachedImages;
	private Context mContext;
	
	
	public static ImageHolder getInstance()
	{
		if( sInstance == null )
			sInstance = new ImageHolder();
		
		return sInstance;
	}
	
	private ImageHolder()
	{
		mImageDownloader = new BasicImageDownloader( this );
		mCallbacks = new HashMap<String, List<OnImageReadyCallback>>();
		mCachedImages = new HashMap<String, Bitmap>();
		mContext = null;
	}
	
	public void init( Context context )
	{
		mContext = context;
	}
	
	public void getImage( final String imageUrl, final OnImageReadyCallback callback )
	{
		addCallback( imageUrl, callback );
		File saveFile = getSaveFile( imageUrl );
		if( mCachedImages.containsKey( imageUrl ) )
		{
			// A memory hit answers at once, and the callback leaves the queue, so a later load of
			// this URL doesn't call it again.
			mCallbacks.get( imageUrl ).remove( callback );
			callback.onReady( mCachedImages.get( imageUrl ) );
		}
		else if( saveFile.exists() )
		{
			OnImageReadAdapter onImageReadAdapter = new OnImageReadAdapter()
			{
				@Override
				public void onImageRead( Bitmap image )
				{
					imageReady( image, imageUrl );
				}
				@Override
				public void onReadFailed()
				{
					Log.e( TAG, "Failed to read " + imageUrl );
					imageFailed( imageUrl );
				}
			};
			BasicImageDownloader.readFromDiskAsync( saveFile, onImageReadAdapter );
		}
		else
		{
			// Each miss starts its own read or download, even if one is already running for this
			// URL; the first result notifies every queued callback and removes the queue, so a
			// later result finds nobody to call.
			mImageDownloader.download( imageUrl, false );
		}
	}
	
	private String getFileName( String imageUrl )
	{
		try
		{
			URL url = new URL( imageUrl );
			String path = url.getPath();
			File file = new File( path );
			return file.getName();
		}
		catch( MalformedURLException e )
		{
			return "";
		}
	}
	
	private File getSaveDir()
	{
		// External cache storage is preferred; when it is unavailable, the app's internal files
		// directory is used.
		File directory = mContext.getExternalCacheDir();
		if( directory == null )
			directory = mContext.getFilesDir();
		
		return new File( directory, "moregamescache" );
	}
	
	private File getSaveFile( String imageUrl )
	{
		// Keeps only the last path segment and swaps its final extension for .png: a path ending
		// in /img/icon.jpg maps to moregamescache/icon.png, and a.b.jpg to a.b.png. Different URLs
		// with the same file name therefore share one cache file.
		return new File( getSaveDir(), getFileName( imageUrl ).replaceFirst("\\.[^.]*$" , ".png" ) );
	}
	
	private void addCallback( String imageUrl, OnImageReadyCallback callback )
	{
		if( !mCallbacks.containsKey( imageUrl ) )
		{
			mCallbacks.put( imageUrl, new ArrayList<OnImageReadyCallback>() );
		}
		
		mCallbacks.get( imageUrl ).add( callback );
	}
	
	private void imageReady( Bitmap image, String imageUrl )
	{
		mCachedImages.put( imageUrl, image );
		if( mCallbacks.containsKey( imageUrl ) )
		{
			List<OnImageReadyCallback> callbacks = mCallbacks.get( imageUrl );
			for( OnImageReadyCallback callback: callbacks )
				callback.onReady( image );
			
			mCallbacks.remove( imageUrl );
		}
	}
	
	private void imageFailed( String imageUrl )
	{
		Log.d( TAG, "Unable to get image. Url: " + imageUrl );
		if( mCallbacks.containsKey( imageUrl ) )
		{
			List<OnImageReadyCallback> callbacks = mCallbacks.get( imageUrl );
			for( OnImageReadyCallback callback: callbacks )
				callback.OnFail();
			
			mCallbacks.remove( imageUrl );
		}
	}
	
	public void clearCache()
	{
		mCachedImages.clear();
	}

	@Override
	public void onError( BasicImageDownloader.ImageError error )
	{
		error.printStackTrace();
		imageFailed( error.getImageUrl() );
	}

	/**
	 * Progress and the URL-less completion are ignored; only the overload carrying the URL can be
	 * matched to queued callbacks.
	 */
	@Override
	public void onProgressChange( int percent )
	{
	}

	@Override
	public void onComplete( Bitmap result )
	{
	}

	@Override
	public void onComplete( final Bitmap result, final String imageUrl )
	{
		imageReady( result, imageUrl );
		
		// The bitmap is written to a .tmp file and renamed only after a successful save, so the
		// exists check in getImage never finds a partly written image.
		final File imageFile = new File( getSaveFile( imageUrl ).getAbsolutePath() + ".tmp" );
		if( imageFile.isDirectory() )
			return;
		
		BasicImageDownloader.writeToDisk( imageFile, result, new BasicImageDownloader.OnBitmapSaveListener()
		{
			@Override
			public void onBitmapSaved()
			{
				if( !imageFile.renameTo( getSaveFile( imageUrl ) ) )
					Log.d( TAG, "Unable rename files." );
			}
			
			@Override
			public void onBitmapSaveError( BasicImageDownloader.ImageError error )
			{
				error.printStackTrace();
			}
		}, Bitmap.CompressFormat.PNG, true );
	}
	
	/**
	 * Empty base for the disk-read listener, whose methods the anonymous subclass in getImage
	 * overrides.
	 */
	private class OnImageReadAdapter implements BasicImageDownloader.OnImageReadListener
	{
		@Override
		public void onImageRead( Bitmap image )
		{
		}
		@Override
		public void onReadFailed()
		{
		}
	}
}
