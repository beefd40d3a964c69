/*
 * Copies the app's internal saves folder to or from another directory when one of two broadcast
 * actions arrives. A SAVE broadcast copies into a new timestamped subfolder of the optional "path"
 * extra, or of the app's external files directory when that extra is missing or empty. A RESTORE
 * broadcast copies from the "path" extra back into the saves folder and does nothing without it.
 * Both go through the recursive copyFolder, and I/O failures are logged, not thrown.
 */
package com.telvinix.sf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveIntentsReceiver extends BroadcastReceiver {
	
	private static final String SAVE_ACTION = "com.telvinix.SAVE";
	private static final String RESTORE_ACTION = "com.telvinix.RESTORE";
	private static final String TAG = "SaveIntentsReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		String path = null;
		if (intent.getExtras() != null)
		{
			path = intent.getExtras().getString("path");
		}
		File savesFolder = new File(context.getFilesDir().getAbsolutePath()+"/saves/");
		if (intent.getAction().equals(SAVE_ACTION)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			if (null == path || path.length() == 0)
				path = context.getExternalFilesDir(null).getAbsolutePath();
			// The pattern yields a 14-digit folder name, so two saves within the same second share
			// one folder and the later one overwrites matching files.
			path = path + "/"+dateFormat.format(new Date())+"/";
			File destFolder = new File(path);
			try {
				copyFolder(savesFolder, destFolder);
			} catch (IOException e) {
				Log.e(TAG, "Can't back up the saves to " + path, e);
			}
		} else {
			if (intent.getAction().equals(RESTORE_ACTION)) {
				if (null != path && path.length() != 0) {
					File srcBackupFolder = new File(path);
					try {
						// Files in the saves folder with the same names are overwritten, while
						// others are left in place, since copyFolder never deletes.
						copyFolder(srcBackupFolder, savesFolder);
					} catch (IOException e) {
						Log.e(TAG, "Can't restore the saves from " + path, e);
					}
				}
			}
		}
	}

	/**
	 * Recreates directories with mkdirs and walks them recursively, then copies each file byte for
	 * byte in 1024-byte chunks. FileOutputStream truncates an existing destination file. A missing
	 * src is not a directory, so FileInputStream throws FileNotFoundException, an IOException that
	 * the callers log.
	 */
	private static void copyFolder(File src, File dest) throws IOException {

		if (src.isDirectory()) {

			// if directory not exists, create it
			if (!dest.exists()) {
				dest.mkdirs();
			}

			// list all the directory contents
			String files[] = src.list();

			for (String file : files) {
				// construct the src and dest file structure
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				// recursive copy
				copyFolder(srcFile, destFile);
			}

		} else {
			// if file, then copy it
			// Use bytes stream to support all file types
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dest);
				try {
					byte[] buffer = new byte[1024];

					int length;
					// copy the file content in bytes
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
				} finally {
					// The nested finally blocks close both streams even when a read or write
					// fails.
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}
}
