/*
 * Copies an asset archive into the external files directory, unzips it there, and records the
 * value in a marker file named after the archive plus ".value". A call returns at once when
 * Utils.checkFileValue accepts that marker for the value, and an IOException is only logged.
 */
package com.file;

import android.app.Activity;
import android.util.Log;

import com.telvinix.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Unpacks an archive from the assets into the external files dir once for each value.
 */
public class SFclass
{
	private static final String TAG = "SFclass";

	public static void init( Activity activity, String archive, int value )
	{
		File outDir = Utils.getExternalFilesDir( activity );
		File valueFile = new File( outDir, archive + ".value" );
		if( Utils.checkFileValue( valueFile, value ) )
			return;

		try
		{
			outDir.mkdirs();
			Utils.unpackAssetsFile( archive, activity, outDir );
			Utils.unpackZip( new File( outDir, archive ).getAbsolutePath(), "", outDir.getAbsolutePath(), true );
			// The marker is written only after both unpack steps succeed, so a failed unpack
			// records nothing and the next call with that value tries again.
			FileWriter writer = new FileWriter( valueFile );
			try
			{
				writer.write( String.valueOf( value ) );
			}
			finally
			{
				writer.close();
			}
		}
		catch( IOException e )
		{
			Log.e( TAG, "Can't unpack " + archive, e );
		}
	}
}
