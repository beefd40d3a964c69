/*
 * Downloads bitmaps over HTTP, decodes them from files, and compresses them into files, each on a
 * new thread, then answers through the shared handler on the main looper. An instance holds only
 * the OnImageLoaderListener used by download; reading and writing are static and take a listener
 * per call. Download and save failures reach the listener as an ImageError wrapping the cause,
 * while a failed read is just onReadFailed.
 */
package com.welberex.marketing.moregames;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads, reads and writes images on background threads and answers on the UI thread.
 */
public class BasicImageDownloader
{
	/**
	 * Static and bound to the main looper, so every posted callback from every instance runs on
	 * the UI thread.
	 */
	private static final Handler sHandler = new Handler( Looper.getMainLooper() );

	private final OnImageLoaderListener mImageLoaderListener;

	public interface OnImageLoaderListener
	{
		void onError( ImageError error );
		void onProgressChange( int percent );
		void onComplete( Bitmap result );
		void onComplete( Bitmap result, String url );
	}

	public interface OnImageReadListener
	{
		void onImageRead( Bitmap image );
		void onReadFailed();
	}

	public interface OnBitmapSaveListener
	{
		void onBitmapSaved();
		void onBitmapSaveError( ImageError error );
	}

	public BasicImageDownloader( OnImageLoaderListener listener )
	{
		mImageLoaderListener = listener;
	}

	/**
	 * A malformed URL, an HTTP error, a read timeout or a body that isn't an image all end in
	 * onError; success calls both onComplete overloads, in that order.
	 */
	public void download( final String imageUrl, final boolean displayProgress )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpURLConnection c = (HttpURLConnection)new URL( imageUrl ).openConnection();
					// Only reads are given a timeout; connecting keeps the connection's default.
					c.setReadTimeout( 10 * 1000 );
					// -1 when the server sends no length, which turns progress reporting off.
					int length = c.getContentLength();
					InputStream in = c.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try
					{
						byte[] buffer = new byte[4096];
						int read;
						while( ( read = in.read( buffer ) ) != -1 )
						{
							out.write( buffer, 0, read );
							// Posts one update per read as bytes so far over total: 2048 of 8192
							// gives 25.
							if( displayProgress && length > 0 )
								progress( out.size() * 100 / length );
						}
					}
					finally
					{
						in.close();
					}
					byte[] data = out.toByteArray();
					// decodeByteArray returns null for data it can't decode; throwing here sends
					// that case down the same onError path as network failures.
					final Bitmap bitmap = BitmapFactory.decodeByteArray( data, 0, data.length );
					if( bitmap == null )
						throw new IOException( "not an image" );
					sHandler.post( new Runnable()
					{
						@Override
						public void run()
						{
							mImageLoaderListener.onComplete( bitmap );
							mImageLoaderListener.onComplete( bitmap, imageUrl );
						}
					});
				}
				catch( IOException e )
				{
					final ImageError error = new ImageError( e, imageUrl );
					sHandler.post( new Runnable()
					{
						@Override
						public void run()
						{
							mImageLoaderListener.onError( error );
						}
					});
				}
			}
		}).start();
	}

	private void progress( final int percent )
	{
		sHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				mImageLoaderListener.onProgressChange( percent );
			}
		});
	}

	/**
	 * A missing or undecodable file gives a null bitmap and so onReadFailed; nothing is thrown to
	 * the caller.
	 */
	public static void readFromDiskAsync( final File imageFile, final OnImageReadListener listener )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = BitmapFactory.decodeFile( imageFile.getAbsolutePath() );
				sHandler.post( new Runnable()
				{
					@Override
					public void run()
					{
						if( bitmap != null )
							listener.onImageRead( bitmap );
						else
							listener.onReadFailed();
					}
				});
			}
		}).start();
	}

	public static void writeToDisk( final File imageFile, final Bitmap image, final OnBitmapSaveListener listener,
			final Bitmap.CompressFormat format, final boolean shouldOverwrite )
	{
		// This check and its error run synchronously on the caller's thread before any thread
		// starts; with shouldOverwrite true an existing file is replaced.
		if( imageFile.exists() && !shouldOverwrite )
		{
			listener.onBitmapSaveError( new ImageError( new IOException( "file exists: " + imageFile ), null ) );
			return;
		}
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				ImageError error = null;
				try
				{
					// The result of mkdirs is ignored; a directory that can't be made shows up as
					// the FileOutputStream IOException.
					imageFile.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream( imageFile );
					try
					{
						// Quality 100 is the highest; lossless formats such as PNG ignore it.
						image.compress( format, 100, out );
					}
					finally
					{
						out.close();
					}
				}
				catch( IOException e )
				{
					error = new ImageError( e, null );
				}
				final ImageError result = error;
				sHandler.post( new Runnable()
				{
					@Override
					public void run()
					{
						if( result == null )
							listener.onBitmapSaved();
						else
							listener.onBitmapSaveError( result );
					}
				});
			}
		}).start();
	}

	/**
	 * Wraps the underlying exception as its cause; the URL is null when it comes from writeToDisk.
	 */
	public static final class ImageError extends Throwable
	{
		private static final long serialVersionUID = 1L;
		private final String mImageUrl;

		public ImageError( Throwable cause, String imageUrl )
		{
			super( cause );
			mImageUrl = imageUrl;
		}

		public String getImageUrl()
		{
			return mImageUrl;
		}
	}
}
