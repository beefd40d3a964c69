/*
 * Downloads a list of files one at a time into a fixed directory and reports progress through a
 * DownloadStateCallback supplied by the caller. The list comes from ResourcesManager.getFilesList
 * and is read as pairs: the entry at index 0 is the link and the entry at index 1 is the file
 * name. start resolves the first pair and launches a DownloadThread that reports to the internal
 * mDownloadState callback. Each completion renames the finished file, drops its pair and launches
 * the next pair, until the list is empty and checkingComplete fires. setCallback must be called
 * before start, because every reporting path dereferences mCallback.
 */
package com.telvinix.resourcesmanager;

import com.telvinix.TelvinixException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class ResourcesDownloader {

    /**
     * A flat list of link and name pairs; the head pair is the one being downloaded, and two
     * entries are removed for each finished file.
     */
    private ArrayList<String> mFilesList = null;
    private DownloadStateCallback mCallback = null;
    /**
     * Only one thread is held at a time; startDownloadThread stops it before replacing the
     * reference.
     */
    private DownloadThread mDownloadThread = null;
    private File mDownloadFilesDir = null;
    private boolean mStarted = false;

    ResourcesDownloader(String downloadDir) throws TelvinixException {
        // check directory path for emptiness
        if (downloadDir == null || downloadDir.isEmpty()) {
            throw new TelvinixException();
        }

        // The directory is neither created nor checked here; only its path is stored.
        mDownloadFilesDir = new File(downloadDir);
    }

    /**
     * Blocks the caller until the HEAD request finishes or fails. Returns 0 when the request
     * fails, is interrupted or the link is empty. Otherwise it returns the server's
     * Content-Length, which HttpURLConnection reports as -1 when the header is absent.
     */
    int getFileSize(String fileLink) {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        FileSizeCallable c = new FileSizeCallable();
        c.setLink(fileLink);
        Future<Integer> task = executor.submit(c);
        Integer fileSize = 0;
        try {
            fileSize = task.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
        // Each call makes a new single-thread pool, so the pool is shut down here to let its
        // worker end.
        executor.shutdown();
        return fileSize;
    }

    private class FileSizeCallable implements Callable<Integer> {
        /**
         * In milliseconds, and used for both the connect and the read timeout.
         */
        private static final int CONNECT_TIMEOUT = 600;
        private String mLink = null;

        @Override
        public Integer call() throws Exception {
            HttpURLConnection con = null;
            Integer fileSize = 0;
            try {
                if (mLink != null && !mLink.isEmpty()) {
                    con = (HttpURLConnection) new URL(mLink).openConnection();
                    con.setReadTimeout(CONNECT_TIMEOUT);
                    con.setConnectTimeout(CONNECT_TIMEOUT);
                    // HEAD asks for headers only, so the size is known without transferring the
                    // body.
                    con.setRequestMethod("HEAD");
                    fileSize = con.getContentLength();
                }
            } catch (IOException e) {
            }
            return fileSize;
        }

        void setLink(String link) {
            mLink = link;
        }
    }

    /**
     * Handed to every DownloadThread. It forwards each event to mCallback, except
     * downloadComplete, which advances the list.
     */
    private DownloadStateCallback mDownloadState = new DownloadStateCallback() {
        @Override
        public void startDownload(long fileSize) {
            mCallback.startDownload(fileSize);
        }

        @Override
        public void downloadProgress(long currentProgress, long totalProgress) {
            mCallback.downloadProgress(currentProgress, totalProgress);
        }

        public void checkingComplete() {
            mCallback.checkingComplete();
        }

        public void downloadComplete() {
            // The file being written carries the head pair's name, which is the second entry in
            // the list.
            String downloadName = mDownloadFilesDir.getPath() +
                    "/" +
                    mFilesList.get(1);

            try {
                File file = new File(downloadName);
                // Drops the last four characters of the name, so a list name such as maps.dat.tmp
                // is renamed to maps.dat.
                File newFile = new File(downloadName.substring(0, downloadName.length() - 4));
                // a failed rename is retried below like any other failure
                if (!file.renameTo(newFile)) {
                    throw new IOException("Can't rename " + downloadName);
                }

                // cut downloaded file from files list
                mFilesList.remove(0);
                // Two removes are needed because each file takes a link entry and a name entry;
                // after the first remove, the name has moved to index 0.
                mFilesList.remove(0);

                if (mFilesList.size() == 0) {
                    mCallback.checkingComplete();
                } else {
                    // The next pair's name is checked against the download directory before its
                    // thread starts.
                    startDownloadThread(mFilesList.get(0), 
                            mDownloadFilesDir, 
                            resolveDownloadName(mFilesList.get(1)));
                }
                return;
            } catch (Exception ex) {
                // try again
                try {
                    // Deletes the unrenamed file and restarts whichever pair is now at the head.
                    // If the pairs were already removed, that is the next pair.
                    new File(downloadName).delete();
                    startDownloadThread(mFilesList.get(0), 
                            mDownloadFilesDir, 
                            resolveDownloadName(mFilesList.get(1)));
                } catch (Exception ex1) {
                    // Reached only when the restart itself fails, for example on a name that
                    // resolveDownloadName rejects.
                    mCallback.onError(ex1.getMessage());
                    return;
                }
            }
        }

        public void onError() {
            mCallback.onError();
        }

        @Override
        public void onError(String message) {
            mCallback.onError(message);
        }
    };

    void setCallback(DownloadStateCallback callback) {
        mCallback = callback;
    }

    void start() {
        if (mStarted == false) {
            try {
                // The list is fetched only while mStarted is false; a null or empty list is
                // reported through the no-argument onError.
                mFilesList = ResourcesManager.getFilesList();
                if (mFilesList == null || mFilesList.size() == 0) {
                    throw new Exception("Can't check license");
                }
            } catch (Exception ex) {
                mCallback.onError();
                return;
            }
        }

        String downloadName;
        try {
            // If the name is rejected here, its message is reported and no thread starts.
            downloadName = resolveDownloadName(mFilesList.get(1));
        } catch (IOException ex) {
            mCallback.onError(ex.getMessage());
            return;
        }

        startDownloadThread(mFilesList.get(0), 
                mDownloadFilesDir, 
                downloadName);
    }

    /**
     * Canonicalizes both the directory and the target, so names containing ".." or symbolic links
     * cannot land outside the directory. Example: with directory /data/files, the name "../x"
     * canonicalizes to /data/x, which lacks the "/data/files/" prefix, so an IOException is
     * thrown. On success it returns the joined path, not the canonical one.
     */
    private String resolveDownloadName(String fileName) throws IOException {
        String downloadName = mDownloadFilesDir.getPath() + "/" + fileName;
        String basePath = mDownloadFilesDir.getCanonicalPath();
        String targetPath = new File(downloadName).getCanonicalPath();
        // Requiring the trailing separator also rejects an empty name, which resolves to the
        // directory itself, and a sibling path such as /data/files2.
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return downloadName;
    }

    void stop() {
        stopDownloadThread();
    }

    /**
     * Any running thread is stopped first, so at most one DownloadThread writes at a time. If the
     * constructor throws TelvinixException, nothing is started and no callback fires.
     */
    private void startDownloadThread(String url, File downloadDir, String downloadName) {
        stopDownloadThread();
        try {
            mDownloadThread = new DownloadThread(url, 
                    downloadDir, 
                    downloadName, 
                    mDownloadState);
        } catch (TelvinixException ex) {
            return;
        }

        mDownloadThread.start();
    }

    /**
     * The reference is kept after stopping; the next startDownloadThread replaces it.
     */
    private void stopDownloadThread() {
        if (mDownloadThread != null) {
            mDownloadThread.stop();
        }
    }
}
