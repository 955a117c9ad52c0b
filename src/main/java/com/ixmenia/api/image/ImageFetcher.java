/*
 * Looks up bitmaps by key in a shared soft-reference memory map, then in a FileCache directory
 * under MD5-derived names. It also downloads them from a URL when asked. downloadBitmap writes
 * each decoded image to both caches. A later getBitmap for that key therefore finds it in memory
 * or, once the soft reference is cleared, on disk.
 */
package com.ixmenia.api.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixmenia.utils.FileCache;
import com.ixmenia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ImageFetcher {

    private FileCache diskCache;
	/**
	 * Passed in and shared by AsyncImageLoader. SoftReference lets the VM reclaim bitmaps under
	 * memory pressure, after which the disk copy is used.
	 */
	private Map<String, SoftReference<Bitmap>> memoryCache;
	private boolean diskCacheEnabled = true;
	
	public ImageFetcher(Map<String, SoftReference<Bitmap>> memCache) {
	    this.diskCache = new FileCache();
		this.memoryCache = memCache;
	}

    public void setCacheDir(String path){
        diskCache.setBasePath(path);
    }

    public String getCacheDir() {
        return diskCache.getBasePath();
    }

	/**
	 * Cache entries are named by the key, not the URL. Any IOException yields null, and the stream
	 * and connection are closed in the finally block.
	 */
	public Bitmap downloadBitmap(String url, String key) {
        Bitmap bmp = null;
        HttpURLConnection conn = null;
        InputStream stream = null;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            stream = conn.getInputStream();
            bmp = BitmapFactory.decodeStream(stream);
            String name = StringUtils.md5(key);
            diskCache.saveBitmap(name, bmp);
            memoryCache.put(key, new SoftReference<Bitmap>(bmp));
        } catch (IOException e) {
            e.printStackTrace();
            bmp = null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bmp;
    }

    public Bitmap getBitmap(String key) {
        Bitmap bmp = null;
        // check memory cache
        if (memoryCache.containsKey(key)) {
            // A reference already cleared by the garbage collector yields null here, and the
            // lookup falls through to disk.
            synchronized (memoryCache) {
                SoftReference<Bitmap> sRef = memoryCache.get(key);
                if (sRef != null) {
                    bmp = sRef.get();
                    if (bmp != null) {
                        return bmp;
                    }
                }
            }
        }
        // check disk cache
        if (diskCacheEnabled) {
            bmp = loadFromDisk(key);
            if(bmp != null){
                // A disk hit goes back into memory so the next call skips decoding.
                memoryCache.put(key, new SoftReference<Bitmap>(bmp));
            }
        }
        return bmp;
    }

    private Bitmap loadFromDisk(String key) {
        String name = StringUtils.md5(key);
        // A null name skips the disk lookup and returns null.
        return name == null ? null : diskCache.loadBitmap(name);
    }
}
