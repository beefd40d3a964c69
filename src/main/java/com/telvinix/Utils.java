package com.telvinix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.telvinix.diag.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Utils
{
	private static final String TAG = "TelvinixUtils";
	
	/**
	 * Распаковка файла из assets apk во внешнейдиректорию
	 * @param filename имя файла в assets
	 * @param ctx контекст
	 * @param outPath путь распаковки
	 * @throws IOException 
	 */
	public static void unpackAssetsFile( String filename, Activity ctx, File outPath ) throws IOException
	{
		// The apk is opened as a zip, and assets are read as entries under "assets/".
		ZipFile zipFile = new ZipFile( ctx.getPackageResourcePath() );
		
		ZipEntry entry = zipFile.getEntry( "assets/" + filename );
		
		if( entry == null )
		{
			// The zip is closed before throwing, since the finally blocks below do not cover this
			// path.
			zipFile.close();
			throw new IOException("apk not contains file '" + filename +"'");
		}
		
		try
		{
			InputStream			is	= zipFile.getInputStream( entry );
			
			try
			{
				// The output keeps the asset's name under outPath. If the name contains '/', the
				// matching subdirectories must already exist.
				FileOutputStream fos = new FileOutputStream( new File( outPath, filename ) );
				try
				{
					byte buffer[] = new byte[4096];
					while( true )
					{
						int read = is.read( buffer );
						
						if( read == -1 )
							break;

						fos.write( buffer, 0, read );
					}
				}
				finally
				{
					fos.close();
				}	
			}
			finally
			{
				is.close();
			}
		}
		finally
		{
			zipFile.close();
		}
	}

	/***
	 * Сравнение значение в файле с указанным значением
	 * @param version файл временной метки
	 * @param timestamp ожидаемое значение
	 * @return true, если значение в файле совпадает с указанным
	 */
	public static boolean checkFileValue( File version, long timestamp )
	{
		// A missing file, an IOException or a first token that is not a long all give false.
		boolean result = false;
		
		if( version.exists() == false )
			return false;
		
		try {
			FileInputStream fis = new FileInputStream( version );
			try
			{
				Scanner fileScanner = new Scanner( fis );
				
				if( fileScanner.hasNextLong() )
				{
					long t = fileScanner.nextLong();
					
					if( timestamp == t )
						result = true;
				}
				
				fileScanner.close();
			}
			finally
			{
				fis.close();
			}
		}
		catch (IOException e)
		{
		}
		
		return result;
	}
	
	/***
	 * Получение значения из файла
	 * @param version файл временной метки
	 * @return значение или -1 если не удалось прочитать файл
	 */
	public static long getFileValue( File version )
	{		
		// A stored value of -1 reads the same as a failure.
		long result = -1L;
		
		if( version.exists() == false )
			return -1L;
		
		try {
			FileInputStream fis = new FileInputStream( version );
			try
			{
				Scanner fileScanner = new Scanner( fis );
				
				if( fileScanner.hasNextLong() )
					result = fileScanner.nextLong();
				
				fileScanner.close();
			}
			finally
			{
				fis.close();
			}
		}
		catch (IOException e)
		{
		}
		
		return result;
	}
	
	/**
	 * Получение значения из assets файла apk
	 * @param filename имя файла
	 * @param ctx контекст
	 * @return значение или -1 при ошибке
	 */
	public static long getAssetsFileValue( String filename, Activity ctx )
	{
		// Returns -1 when the apk cannot be read, lacks the asset or the first token is not a long.
		long result = -1L;
		
		try
		{
			ZipFile zipFile = new ZipFile( ctx.getPackageResourcePath() );
			try
			{
				ZipEntry 	entry 		= zipFile.getEntry( "assets/" + filename );
				// A missing asset reads as a failure.
				if( entry == null )
					return -1L;

				Scanner fileScanner = new Scanner( zipFile.getInputStream(entry) );
				
				if( fileScanner.hasNextLong() )
					result = fileScanner.nextLong();
			
				fileScanner.close();
			}
			finally
			{
				zipFile.close();
			}
		}
		catch ( IOException e )
		{
		}
		
		return result;
	}
	
	public static Document getAssetXmlFile( String xml, Context context )
	{
		Document doc = null;
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// The parser is namespace-aware, so parsed nodes keep their namespace URI and local
			// name.
			dbf.setNamespaceAware(true);
			
			DocumentBuilder db =  dbf.newDocumentBuilder();
			
			InputStream is = context.getAssets().open( xml );
			
			try
			{
				doc = db.parse(is);
			}
			finally
			{
				is.close();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			doc = null;
		}
		
		return doc;
	}
	
	public static void removeAllFiles( File removeIn, File[] exclude )
	{
		File[] files = removeIn.listFiles();
		
		// null when the folder doesn't exist or can't be listed
		if( files == null )
			return;
		
		for( int i=0;i<files.length;i++ )
		{
			// e only reaches exclude.length when no excluded path matched. Matching uses exact
			// absolute-path equality, and only direct children are considered.
			int e = 0;
			
			for( ;e<exclude.length;e++ )
			{
				String path = exclude[e].getAbsolutePath();
				
				if( path.equals( files[i].getAbsolutePath() ) )
					break;
			}
			
			// delete() does not remove a non-empty directory, so such directories remain.
			if( e >= exclude.length )
				files[i].delete();
		}
	}
	
	/**
	 * Получение ANDROID ID устройства
	 * @param context контекст приложения
	 * @return андроид id или пустая строка при ошибке
	 */
	public static String getAndroidId( Context context )
	{
		String aid = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		
		// null becomes "", so callers always get a string.
		if( aid == null )
			aid = "";
		
		return aid;
	}
	
	/**
	 * Получение серийного номера устройства
	 * @return значение серийного номера или пустая строка при ошибке
	 */
	public static String getSerial()
	{
		String serial = android.os.Build.SERIAL;
		
		if( serial == null )
			return "";
		
		return serial;
	}
	
	public static String getManifestStringValue( Context context, String key )
	{
		try
		{
		    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    // A key that is absent while metaData exists returns null without the warning. The
		    // warning covers only a missing package or missing metaData.
		    if( ai.metaData != null )
		    	 return ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e)
		{
			// if we can't find it in the manifest, just return null
		}
		Log.w(TAG, "key "+key+" not found in the AndroidManifest.xml");
		return null;
	}
	
	public static int getManifestIntegerValue( Context context, String key )
	{
		try
		{
		    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    if( ai.metaData != null )
		    	 return ai.metaData.getInt(key);
		} catch (PackageManager.NameNotFoundException e)
		{
			// if we can't find it in the manifest, just return 0
		}
		Log.w(TAG, "key "+key+" not found in the AndroidManifest.xml");
		return 0;
	}
	
	public static long getManifestLongValue( Context context, String key )
	{
		try
		{
		    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    if( ai.metaData != null )
		    	 return ai.metaData.getLong(key);
		} catch (PackageManager.NameNotFoundException e)
		{
			// if we can't find it in the manifest, just return 0
		}
		Log.w(TAG, "key "+key+" not found in the AndroidManifest.xml");
		return 0L;
	}
	
	public static boolean isHdDevice( Context context )
	{
		Configuration main_conf = context.getResources().getConfiguration();
		int screenLayout = main_conf.screenLayout;
		// The mask keeps only the size bits of screenLayout.
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean	hd = true;

		switch (screenLayout)
		{
			// Small, normal and large fall through to false. Xlarge, undefined and any other size
			// keep true.
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				hd = false;
			default:
				break;
		}
		
		return hd;
	}
	
	public static File getExternalFilesDir( Context context )
	{
		
		// Below API 8 there is no Context.getExternalFilesDir, so the same
		// Android/data/<package>/files layout is built by hand and created. When external storage
		// is unavailable, the call returns null and internal storage is used instead.
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
		{
			File dir = context.getExternalFilesDir( null );
			
			if( dir == null )
				return context.getFilesDir();

			return dir;
		}
		String packageName = context.getPackageName();
		File externalPath = android.os.Environment.getExternalStorageDirectory();
		File appFiles = new File( externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files" );
		if( !appFiles.exists() )
			appFiles.mkdirs();
		return appFiles;
	}
	
	public static String getStringResource( Context context, String id )
	{
		String result = new String("");
		try
		{
			// An unknown name gives id 0. getString(0) then throws Resources.NotFoundException,
			// which is caught here, so "" is returned.
			result = context.getString( getResourceId( context, "string", id ) );
		}
		catch( RuntimeException e )
		{
			Log.e( TAG, "Can't get string resource!", e );
		}
		
		return result;
	}
	
	public static int getDrawable( Context context, String id )
	{
		int result = 0;

		try
		{
			result = getResourceId( context, "drawable", id );
		}
		catch( RuntimeException e )
		{
			Log.e( TAG, "Can't get drawable resource!", e );
		}
		
		return result;
	}
	
	/**
	 * Получить ID ресурса по типу и имени
	 * @param context контекст приложения
	 * @param type тип ресурса (строка или картинка)
	 * @param name имя ресурса
	 * @return ID ресурса для использования в Java, 0 при неудаче
	 */
	public static int getResourceId( Context context, String type, String name )
	{
		int result = 0;
		
		try
		{
			result = context.getResources().getIdentifier( name, type, context.getPackageName() );
		}
		catch( RuntimeException e )
		{
			Log.e( TAG, "Can't get resource!", e );
		}
		
		return result;
	}
	
	public static void unpackSingleFile( String apkPath, String destPath, String filePath ) throws IOException 
	{
		ZipFile zip = new ZipFile( apkPath );
		try
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();

			while( entries.hasMoreElements() )
			{
				ZipEntry e = entries.nextElement();
			
				// Names are compared case-insensitively, and every matching entry is written. Output
				// uses the entry's own name, so its subdirectories must exist under destPath.
				if( !e.getName().equalsIgnoreCase( filePath ) )
					continue;

				InputStream in = zip.getInputStream( e );
				try
				{
					OutputStream out = new FileOutputStream( destPath  + "/" + e.getName() );
					try
					{
						byte[] buf = new byte[ 4096 ];
						while( true )
						{
							int len = in.read( buf );
							if( len < 0 )
								break;
							out.write( buf, 0, len );
						}
					}
					finally
					{
						out.close();
					}
				}
				finally
				{
					in.close();
				}
			}
		}
		finally
		{
			zip.close();
		}
	}
	
	public static byte[] getImageData( String path, Context context )
	{
		ByteArrayOutputStream baos;
		
		try
		{
			InputStream is = getImageInputStream( path, context );
			
			if( is == null )
				return null;
			
			Bitmap bmp = BitmapFactory.decodeStream( is );
			is.close();
			// null when the file is no image
			if( bmp == null )
				return null;
			baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect.
			bmp.compress( Bitmap.CompressFormat.PNG, 100, baos );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return null;
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Создание Bitmap из картинки в папке assets
	 * @param path путь к файлу внутри assets
	 * @param context контекст
	 * @return объект Bitmap или null
	 */
	public static Bitmap getImageBitmap( String path, Context context )
	{
		Bitmap bmp = null;
		
		try
		{
			InputStream is = getImageInputStream( path, context );
			
			if( is == null )
				return null;

			bmp = BitmapFactory.decodeStream( is );
			is.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return null;
		}
		
		return bmp;
	}
	
	/**
	 * Открытие InputStream из файла в папке assets
	 * @param path путь к файлу внутри assets
	 * @param context контекст
	 * @return InputStream или null
	 */
	public static InputStream getImageInputStream( String path, Context context )
	{
		InputStream is = null;
		
		try
		{
			is = context.getAssets().open( path );
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		
		try
		{
			if( is == null )
				is = new FileInputStream( path );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return null;
		}
		
		return is;
	}
	
	/**
	 * Получение списка файлов внутри zip/apk пакета. Если списка не файлы,
	 * а директории - вернет пустой список
	 * @param apkPath путь к zip файлу
	 * @return список путей файлов относительно assets или пустой список
	 * @throws IOException
	 */
	public static List< String > getFiles( String apkPath ) throws IOException
	{
		String 								assetsPrefix 	= new String("assets/");
		ZipFile 							zip 			= new ZipFile( apkPath );
		Enumeration<? extends ZipEntry>	entries 		= zip.entries();
		List< ZipEntry > 				filesEntries 	= new ArrayList< ZipEntry >();
		
		// перебираем все файлы внутри zip
		while( entries.hasMoreElements() )
		{
		    ZipEntry e = entries.nextElement();
		    
		    // если это файл
		    if( !e.isDirectory() )
		    	// добавляем его в список
		    	filesEntries.add( e );
		}
		
		List< String > filesPaths = new ArrayList< String >();
		
		// перебираем все файлы
		for( ZipEntry entry : filesEntries )
		{
			// если файл лежит в assets, то добавляем
			// путь к файлу в список
			if( entry.getName().startsWith( assetsPrefix ) )
				filesPaths.add( entry.getName().substring( assetsPrefix.length() ) );
		}
		
		// закрываем поток с zip/apk пакетом
		zip.close();
		
		return filesPaths;
	}
	
	public static void unpackZip( String apkPath, String searchPath, String destPath, boolean deleteZipFiles ) throws IOException
	{
		ZipFile 							zip 			= new ZipFile( apkPath );
		try
		{
			Enumeration<? extends ZipEntry>	entries 		= zip.entries();
			List< ZipEntry > 				filesEntries 	= new ArrayList< ZipEntry >();
		
			while( entries.hasMoreElements() )
			{
			    ZipEntry e = entries.nextElement();

			    // With an empty searchPath every entry is kept.
			    if( !e.getName().startsWith( searchPath ) && searchPath.length() > 0 )
			    	continue;

			    // Directory entries get a single-level mkdir here. A directory whose parent does not
			    // exist yet is created by the loop below when its files are written.
			    if (e.isDirectory() )
			    {
			    	File dir = resolveInDestination( destPath, e.getName().substring( searchPath.length() ) );
			    	dir.mkdir();
			    }
			    else
			    	filesEntries.add( e );
			}

			for( ZipEntry e : filesEntries )
			{
				String name = new String( e.getName() );
				// The prefix is stripped, so with searchPath "assets/" the entry "assets/a/b.png" is
				// written to destPath/a/b.png.
				name = name.substring( searchPath.length() );
				// The target is resolved before any directory is made, so a rejected entry creates
				// nothing. The IOException ends the whole unpack, and files already written stay on
				// disk.
				File target = resolveInDestination( destPath, name );

				// создаём все промежуточные директории
				int prevSlash = 0;
				int slash = 0;
				do
				{
					slash = name.indexOf( '/', prevSlash + 1 );
				
					if( slash > 0 )
					{
						File f = new File( destPath + "/" + name.substring( 0, slash ) );
						f.mkdir();
						prevSlash = slash;
					}
				}
				while( slash > 0 );

				InputStream in = zip.getInputStream( e );
				try
				{
					OutputStream out = new FileOutputStream( target );
					try
					{
						byte[] buf = new byte[1024];
						while( true )
						{
							int len = in.read( buf );
						
							if( len < 0 )
								break;
						
							out.write( buf, 0, len );
						}
					}
					finally
					{
						out.close();
					}
				}
				finally
				{
					in.close();
				}
			}
		}
		finally
		{
			zip.close();
		}

		// The archive is deleted only after every entry is written and the zip is closed. An
		// exception earlier leaves it in place.
		if( deleteZipFiles )
			new File( apkPath ).delete();
	}
	
	/**
	 * Both paths are canonicalised, so "..", "." and symlinks are resolved before comparing. A
	 * target is accepted only if it equals the root or starts with the root plus a separator. With
	 * root /data/x, the entry "../y" resolves to /data/y and is rejected, and the separator stops
	 * /data/x2 from matching /data/x.
	 */
	private static File resolveInDestination( String destPath, String name ) throws IOException
	{
		String basePath = new File( destPath + "/" ).getCanonicalPath();
		File target = new File( destPath + "/" + name );
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		
		if( !targetPath.equals( basePath ) && !targetPath.startsWith( prefix ) )
			throw new IOException( "zip entry '" + name + "' is outside of '" + destPath + "'" );
		
		return target;
	}
	
	public static void showLink( final Activity appActivity, final String link )
	{
		// startActivity is posted to the UI thread, so this can be called from any thread.
		appActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Intent i = new Intent( Intent.ACTION_VIEW );
				i.setData(Uri.parse( link ) );
				appActivity.startActivity( i );
			}
		});
	}
	
	public static List< String > getFilesInDirectory( String path, boolean iterative )
	{
		List< String > arr = new ArrayList< String >();
		
		File dir = new File( path );
		
		if( !dir.exists() )
			return arr;
		
		if( !dir.isDirectory() )
			return arr;
		
		File[] filelist = dir.listFiles();
		
		for( File file : filelist )
		{
			arr.add( file.getAbsolutePath() );
			// A directory is listed before its contents. Recursion happens only when iterative is
			// true.
			if( file.isDirectory() && iterative )
				arr.addAll( getFilesInDirectory( file.getAbsolutePath(), true ) );
		}
		
		return arr;
	}
	
	
	@SuppressLint("DefaultLocale")
	public static String toLower( String src )
	{
		// The device's default locale is used, so results vary with it. The Turkish locale, for
		// example, maps "I" to a dotless i.
		return src.toLowerCase();
	}
	
	@SuppressLint("DefaultLocale")
	public static String toUpper( String src )
	{
		return src.toUpperCase();
	}
	
	public static Map< String, String > parametersFromXmlNode( Node node )
	{
		Map< String, String > result = new HashMap< String, String >();
		
		    // The node must be an Element. getElementsByTagName matches all descendants, not only
		    // children. A duplicate name keeps the last value, and a missing attribute gives "".
		    Element element = (Element)node;
		    NodeList parameters = element.getElementsByTagName( "parameter" );
		    for( int i = 0; i < parameters.getLength(); i++ )
		    {
		        Element parameter = (Element)parameters.item(i);
		        result.put( parameter.getAttribute("name"), parameter.getAttribute("value") );
		    }
		
		return result;
	}
	
	/**
	 * Копирование файла в новый путь
	 * @param src - файл для копирования
	 * @param dst - файл, в который копировать
	 * @throws IOException
	 */
	@SuppressWarnings( "resource" )
	public static void copyFile(String src, String dst) throws IOException
	{
		File sfile = new File( src );
		File dfile = new File( dst );
		
		// A missing source or a directory returns silently with nothing copied.
		if( !sfile.exists() || sfile.isDirectory() ) 
			return;

		if( !dfile.exists() )
			dfile.createNewFile();

		FileChannel source = null;
		FileChannel destination = null;

		try
		{
			source = new FileInputStream( sfile ).getChannel();
			// FileOutputStream truncates any existing destination before the copy.
			destination = new FileOutputStream( dfile ).getChannel();
			destination.transferFrom( source, 0, source.size() );
		} 
		finally
		{
			if( source != null )
				source.close();
			if( destination != null )
				destination.close();
		}
	}
	
	/**
	 * Возвращает доступное место на носителе в байтах.
	 * @param path - полный путь к файлу или папке
	 * @return доступное место в байтах или 0, если путь не существует
	 */
	public static long getFreeSpace( String path )
	{
		File dir = new File( path );

		// A missing path gives 0. getUsableSpace counts only space this process may write.
		if( !dir.exists() )
			return 0;

		return dir.getUsableSpace();
	}
}
