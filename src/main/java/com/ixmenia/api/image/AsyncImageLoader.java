/*
 * Delivers image load results to callbacks. A cache hit calls onComplete at once on the calling
 * thread. A miss marks the key as loading and submits a download, and any later requests for that
 * key wait in pendingCallbacks. The worker calls onStart on the original and waiting callbacks,
 * downloads, then posts to mainHandler. There the loading mark is cleared and the waiting list is
 * taken before onComplete or onError reaches everyone.
 */
package com.ixmenia.api.image;

import android.graphics.Bitmap;
import android.os.Handler;

import com.ixmenia.utils.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks up a bitmap in memory, then on disk, through ImageFetcher; otherwise fetches it on a pool
 * of three threads. Requests for a key already loading share one result. The state maps are static
 * and shared by all instances; the pool threads reach memoryCache and pendingCallbacks too, so
 * those are used under their own lock. loadingUrls is used on the main thread only.
 */
public class AsyncImageLoader {
    /**
     * Wraps the shared memoryCache; it serves memory and disk hits and stores downloaded bitmaps.
     */
    private ImageFetcher imageFetcher;

	private static HashSet<String> loadingUrls = new HashSet<String>();
	private static Map<String, SoftReference<Bitmap>> memoryCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private static Map<String, ArrayList<ImageCallback>> pendingCallbacks = new HashMap<String, ArrayList<ImageCallback>>();
	/**
	 * Each instance owns its pool while the maps are static, so two loaders still share one
	 * in-flight key.
	 */
	private ExecutorService executor;
	private Handler mainHandler;

	public AsyncImageLoader() {
        imageFetcher = new ImageFetcher(memoryCache);
        // Handler() ties to the constructing thread's Looper, so the loader must be built on a
        // thread that has one. Results are posted there.
        mainHandler = new Handler();
        ensureExecutor();
    }

    public void setCacheDir(String path) {
        imageFetcher.setCacheDir(path);
    }

    public String getCacheDir() {
        return imageFetcher.getCacheDir();
    }

	/**
	 * Replaces the pool only when it is absent, shut down or terminated; loadImage never calls
	 * this itself.
	 */
	public void ensureExecutor() {
		if(executor == null || executor.isShutdown() || executor.isTerminated()) {
			executor = Executors.newFixedThreadPool(3);
		}
	}

	public void loadImage(final String url, final String key, final ImageCallback callback) {
	    // A repeat request for a loading key only queues its callback and receives the first
	    // request's result. If it is added after the worker has passed its onStart loop, it gets
	    // only the final call.
	    if(loadingUrls.contains(key)){
	        synchronized (pendingCallbacks) {
	            ArrayList<ImageCallback> list = pendingCallbacks.get(key);
	            if(list == null){
	                list = new ArrayList<ImageCallback>();
	                pendingCallbacks.put(key, list);
	            }
	            list.add(callback);
	        }
	        Logger.log("AsyncImageLoader", "###该图片正在下载，等待它下载完");
	    }else{
    	    // A disk hit is decoded here, on the calling thread.
    	    Bitmap bitmap = imageFetcher.getBitmap(key);
    	    if (bitmap != null) {
    	        if (callback != null) {
    	            callback.onComplete(bitmap, key);
    	        }
    	    } else {
    	        // Marked before submitting, so a second call in the same main-thread turn waits
    	        // for this download instead of starting another.
    	        loadingUrls.add(key);
    	        executor.submit(new Runnable() {
    	            @Override
    	            public void run() {
    	            	// onStart runs under the pendingCallbacks lock, so no waiter can be added
    	            	// while the list is walked.
    	            	synchronized (pendingCallbacks) {
    	            	final ArrayList<ImageCallback> callbackList = pendingCallbacks.get(key);
    	            	if(callback != null) callback.onStart(key);
                        if(callbackList != null) {
                            for(ImageCallback cb : callbackList) {
                                if(cb != null) cb.onStart(key);
                            }
                        }
    	            	}
    	                // Runs outside the lock so waiters can still join during the download; a
    	                // null result means failure.
    	                final Bitmap bitmap = imageFetcher.downloadBitmap(url, key);
    	                mainHandler.post(new Runnable() {
    	                    @Override
    	                    public void run() {
    	                    	// Clearing the mark and taking the list happen in one main-thread
    	                    	// step. A request arriving after this starts a new load, usually a
    	                    	// cache hit, instead of joining a list no one will read.
    	                    	loadingUrls.remove(key);
    	                        final ArrayList<ImageCallback> list;
    	                        synchronized (pendingCallbacks) {
    	                            list = pendingCallbacks.get(key);
    	                            pendingCallbacks.remove(key);
    	                        }
    	                        // On a null bitmap the first caller and every waiter get onError
    	                        // with the key instead.
    	                        if(bitmap != null) {
        	                        if (callback != null) {
        	                            callback.onComplete(bitmap, key);
        	                        }
        	                        if (list != null) {
        	                            for (ImageCallback cb : list) {
        	                                if (cb != null) cb.onComplete(bitmap, key);
        	                            }
        	                        }
    	                        } else {
    	                        	if (callback != null) {
        	                            callback.onError(key);
        	                        }
        	                        if (list != null) {
        	                            for (ImageCallback cb : list) {
        	                                if (cb != null) cb.onError(key);
        	                            }
        	                        }
    	                        }
    	                    }
    	                });
    	            }
    	        });
    	    }
	    }
	}

}
