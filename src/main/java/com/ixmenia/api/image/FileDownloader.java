/*
 * Downloads a URL into a FileCache file named by the MD5 of its key, with one download per key in
 * flight. An existing file is returned at once. Otherwise the key is marked in downloading and the
 * body is streamed to disk on a three-thread pool. mainHandler then clears the mark and gives the
 * file to the requester and to any callbacks queued meanwhile. The static state is shared by all
 * instances.
 */
package com.ixmenia.api.image;

import android.os.Handler;

import com.ixmenia.utils.FileCache;
import com.ixmenia.utils.Logger;
import com.ixmenia.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloader {
    /**
     * Keys with a download in progress; they are added in download and removed only in runnables
     * posted to mainHandler.
     */
    private static HashSet<String> downloading = new HashSet<String>();
    /**
     * Callbacks that asked for a key while it was downloading; the callback that started the
     * download is held by the worker's closure instead.
     */
    private static Map<String, ArrayList<FileCallback>> callbacks = new HashMap<String, ArrayList<FileCallback>>();
    private ExecutorService executor;
    private FileCache cache;
    private Handler mainHandler;

    public FileDownloader() {
        cache = new FileCache();
        // Tied to the constructing thread's Looper; results are posted there.
        mainHandler = new Handler();
        ensureExecutor();
    }

	public void setCacheDir(String path) {
        cache.setBasePath(path);
    }

	public String getCacheDir() {
        return cache.getBasePath();
    }

	public void ensureExecutor() {
        if(executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newFixedThreadPool(3);
        }
    }
    
    public void download(final String url, final String key, final FileCallback callback) {
        // A repeat request for a key in flight joins the waiting list and never starts a second
        // download.
        if(downloading.contains(key)){
            ArrayList<FileCallback> list = callbacks.get(key);
            if(list == null) {
                list = new ArrayList<FileCallback>();
                callbacks.put(key, list);
            }
            list.add(callback);
            Logger.log("FileDownloader", "###文件正在下载，等待它下载完");
        } else {
            // The same key always maps to the same cache file, so a URL requested twice reuses one
            // file.
            final String fileName = StringUtils.md5(key);
            File file = cache.getFile(fileName);
            // An existing file is delivered at once on the calling thread, with no network call.
            if(file.exists()){
                if(callback != null){
                    callback.onFileReady(file);
                }
            } else {
                downloading.add(key);
                executor.submit(new Runnable(){
                    @Override
                    public void run() {
                        HttpURLConnection conn = null;
                        try {
                            URL urlObj = new URL(url);
                            conn = (HttpURLConnection) urlObj.openConnection();
                            InputStream is = conn.getInputStream();
                            // A null return from saveStream still clears the key below, but no one
                            // is called.
                            final File downloaded = cache.saveStream(fileName, is);
                            is.close();
                            mainHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    // The flag is cleared and the list taken in one main-thread
                                    // step, so later requests either find the file on disk or
                                    // start anew.
                                    downloading.remove(key);
                                    ArrayList<FileCallback> list = callbacks.get(key);
                                    callbacks.remove(key);
                                    // When downloaded is null, neither the requester nor the
                                    // removed waiters are called.
                                    if(downloaded != null) {
                                        if(callback != null)
                                            callback.onFileReady(downloaded);
                                        if(list != null) {
                                            for(FileCallback cb : list) {
                                                if(cb!=null) {
                                                    cb.onFileReady(downloaded);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // Only the in-flight flag is cleared, on the main thread like the
                            // rest of the bookkeeping. Waiting callbacks stay listed and are
                            // delivered by the next successful download of this key.
                            e.printStackTrace();
                            mainHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    downloading.remove(key);
                                }
                            });
                        } finally {
                            // disconnect runs after success and after failure.
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
                });
            }
        }
    }
}
