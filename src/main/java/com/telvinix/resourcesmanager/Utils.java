/*
 * Static helpers for the resources manager. They read a single number from a plain file, an APK
 * asset or a zip entry; open HTTP connections with fixed timeouts; copy files out of the APK or
 * another zip; delete files by filter or recursively; and query storage. The number readers share
 * one convention: they return the first whitespace-separated token as a long, and -1 when the
 * source is missing or unreadable or does not start with a long. Logging goes through
 * com.telvinix.diag.Log under a single tag.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.telvinix.diag.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Utils {

    private static final String TAG = "TelvinixResourceManager";

    /**
     * In milliseconds; the connect allowance is a tenth of the read allowance.
     */
    private static final int CONNECT_TIMEOUT = 600;
    private static final int READ_TIMEOUT = 6000;

    private Utils() {

    }

    /**
     * A stored value of -1 cannot be told apart from a failure, since both return -1.
     */
    static long getFileValue(File file) {
        if (!file.exists()) {
            return -1;
        }

        long value = -1;
        try {
            final FileInputStream stream = new FileInputStream(file);
            try {
                final Scanner scanner = new Scanner(stream);

                // Only the first token is read: a file containing "42 7" yields 42, and a file
                // starting with "abc" yields -1.
                if (scanner.hasNextLong()) {
                    value = scanner.nextLong();
                }
                scanner.close();
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            // do nothing
        }

        return value;
    }

    static long getAssetsFileValue(String fileName, Activity activity) {
        long value = -1;
        try {
            // The APK is opened as a zip, so assets are read by their entry path under assets/.
            final ZipFile zip = new ZipFile(activity.getPackageResourcePath());
            try {
                final ZipEntry e = zip.getEntry("assets/" + fileName);
                // a missing asset reads as a failure
                if (e == null) {
                    // The finally block still closes the zip on this early return.
                    return -1;
                }

                final Scanner scanner = new Scanner(zip.getInputStream(e));
                if (scanner.hasNextLong()) {
                    value = scanner.nextLong();
                }

                scanner.close();
            } finally {
                zip.close();
            }
        } catch (IOException ex) {
            // do nothing
        }

        return value;
    }

    static boolean checkFileValue(File file, long value) {
        if (!file.exists()) {
            return false;
        }

        boolean correct = false;
        try {
            final FileInputStream stream = new FileInputStream(file);
            try {
                final Scanner scanner = new Scanner(stream);
                // Short-circuit evaluation means nextLong runs only when a long is present; a
                // missing file, an unreadable file or a non-numeric first token gives false.
                correct = scanner.hasNextLong() && value == scanner.nextLong();
                scanner.close();
            } finally {
                stream.close();
            }
        } catch (IOException ex) {
            // do nothing
        }

        return correct;
    }

    /**
     * fileName is the full entry path inside the zip; no assets/ prefix is added.
     */
    static long getZipFileValue(String zipFileName, String fileName) {
        long value = -1;
        try {
            final ZipFile zip = new ZipFile(zipFileName);
            try {
                final ZipEntry e = zip.getEntry(fileName);

                // The catch below takes Exception rather than only IOException, so any failure
                // while opening or reading the entry yields -1.
                final Scanner scanner = new Scanner(zip.getInputStream(e));
                if (scanner.hasNextLong()) {
                    value = scanner.nextLong();
                }

                scanner.close();
            } finally {
                zip.close();
            }
        } catch (Exception ex) {
            // do nothing
        }

        return value;
    }

    static HttpURLConnection openConnection(String link) throws IOException {
        // Only creates the connection object; nothing is sent until the caller connects or reads.
        HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();

        con.setDoInput(true);

        con.setConnectTimeout(CONNECT_TIMEOUT);
        con.setReadTimeout(READ_TIMEOUT);

        return con;
    }

    static void logWarn(String msg) {
        Log.w(TAG, msg);
    }

    static void logError(String msg) {
        Log.e(TAG, msg);
    }

    static void logError(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    static double getAvailableMemory(String path) {

        StatFs stat = new StatFs(path);
        // The cast to double comes before the multiplication so the product of two ints cannot
        // overflow. For example, 1,000,000 free blocks of 4096 bytes come to 4,096,000,000, which
        // is above the int maximum.
        return (double) stat.getFreeBlocks() * stat.getBlockSize();

    }

    static File getExternalFilesDir(Context context) {
        // From API level 8, the context supplies the app-specific external directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            File file = context.getExternalFilesDir(null);

            if (file == null) {
                // getExternalFilesDir returns null when external storage is unavailable, so
                // internal storage is used instead.
                file = context.getFilesDir();
            }

            return file;
        }

        String packageName = context.getPackageName();
        File base = Environment.getExternalStorageDirectory();
        // Older releases build the path by hand from the storage root. A failed mkdirs is not
        // reported, so the returned directory may not exist.
        File dir = new File(base.getAbsolutePath() + "/Android/data/" + packageName + "/files");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    static boolean isFileInAssets(Context context, String fileName) {
        try {
            final ZipFile zip = new ZipFile(context.getPackageResourcePath());
            // Only the entry's presence is checked; its content is not read.
            final ZipEntry e = zip.getEntry("assets/" + fileName);
            zip.close();
            return e != null;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Unpack single file from assets to public directory.
     */
    static void unpackAssetsFile(String fileName, Activity activity, File destDir) throws IOException {
        final ZipFile zip = new ZipFile(activity.getPackageResourcePath());
        try {
            final ZipEntry zipEntry = zip.getEntry("assets/" + fileName);

            // zip entry is null - zip has not the file
            if (zipEntry == null) {
                throw new IOException("apk not contains file '" + fileName + "'");
            }

            final InputStream inputStream = zip.getInputStream(zipEntry);

            try {
                // Any existing file of the same name in destDir is overwritten.
                FileOutputStream outputStream = new FileOutputStream(new File(destDir, fileName));
                try {
                    byte[] buffer = new byte[4096];

                    /*
                     * read all data from input stream and write to output stream
                     */
                    while (true) {
                        // A short read is handled because each pass writes only readBytes bytes.
                        int readBytes = inputStream.read(buffer);
                        if (readBytes == -1) {
                            // all data was read
                            break;
                        }

                        // write to output file
                        outputStream.write(buffer, 0, readBytes);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Only direct children of dir are considered, and matching is by absolute path, so a relative
     * entry in filesToSave matches only if it resolves to the same path. filesToSave must not be
     * null.
     */
    static void removeAllFiles(File dir, File[] filesToSave) {
        File[] files = dir.listFiles();
        // null when the directory doesn't exist or can't be listed
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            int k = 0;
            for (; k < filesToSave.length; k++) {
                if (filesToSave[k].getAbsolutePath().equals(files[i].getAbsolutePath())) {
                    break;
                }
            }
            // deleted only when no file to save matched
            if (k == filesToSave.length) {
                // File.delete removes a directory only when it is empty, so non-empty
                // subdirectories remain.
                files[i].delete();
            }
        }
    }
    
    /**
     * Extracts every entry whose name equals extractedFileName ignoring case, and writes it under
     * the entry's own spelling. If no entry matches, nothing is written and no error is raised.
     */
    static void unpackSingleFile(String zipFilePath, String extractedFileDir, String extractedFileName) throws IOException {
        final ZipFile zipFile= new ZipFile(zipFilePath);
        try {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry.getName().equalsIgnoreCase(extractedFileName)) {
                    final InputStream in = zipFile.getInputStream(entry);
                    try {
                        // The entry name is appended unchanged, so a name with folders needs those
                        // folders to already exist under extractedFileDir.
                        final OutputStream out = new FileOutputStream(extractedFileDir + "/" + entry.getName());
                        try {
                            byte[] buffer = new byte[4096];

                            while (true) {
                                final int count = in.read(buffer);
                                if (count < 0) {
                                    break;
                                }

                                out.write(buffer, 0, count);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }
    
    /**
     * The filter sees only names directly inside filesDir. Each accepted entry is removed with
     * delete, which recurses into directories.
     */
    static void deleteFileOnFileSystem(String filesDir, final DeleteFilter filter)
    {
        final File[] files = new File(filesDir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filter.check(filename);
            }
        });
        // null when the directory doesn't exist or can't be read
        if (files == null) {
            return;
        }
        
        for (File file : files) {
            delete(file);
        }
    }

    /**
     * Works depth-first, removing children before their directory.
     */
    static void delete(File file) {
        if (file.isDirectory()) {
            if (file.list().length == 0) {

                file.delete();

            } else {

                for (String childName : file.list()) {
                    delete(new File(file, childName));
                }

                // The directory is listed again because a child that could not be deleted leaves
                // it non-empty, and deleting it would then fail.
                if (file.list().length == 0) {
                    file.delete();
                }
            }
        } else {
            file.delete();
        }
    }
    
    static interface DeleteFilter
    {
        boolean check(String filename);
    }

    static String extractFileNameFromLink(String link) {
        if (link == null) {
            return "";
        }

        // Returns the text after the last slash: "a/b/c.zip" gives "c.zip". A link without a slash
        // comes back whole, because lastIndexOf gives -1. A trailing slash gives an empty string.
        return link.substring(link.lastIndexOf("/") + 1);
    }
}
