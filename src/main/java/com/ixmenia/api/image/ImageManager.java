/*
 * Turns stored image and file paths into full URLs and passes them to one AsyncImageLoader or one
 * FileDownloader, with the resolved URL used as the cache key too.
 */
package com.ixmenia.api.image;

import com.ixmenia.api.ApiClient;
import com.ixmenia.utils.StringUtils;

public class ImageManager {
    /**
     * Created eagerly when the class loads, so the loader's and downloader's Handlers bind to the
     * thread that first touches ImageManager.
     */
    public static ImageManager instance = new ImageManager();
    private AsyncImageLoader asyncLoader;
    private FileDownloader fileDownloader;

    public static enum ImageSize {small, middle, original}

    private ImageManager(){
        super();
        asyncLoader = new AsyncImageLoader();
        fileDownloader = new FileDownloader();
    }

    public void setImageCacheDir(String path) {
        asyncLoader.setCacheDir(path);
    }

    public String getImageCacheDir() {
        return asyncLoader.getCacheDir();
    }

    public void setFileCacheDir(String path) {
        fileDownloader.setCacheDir(path);
    }

    public String getFileCacheDir() {
        return fileDownloader.getCacheDir();
    }
    
    /**
     * e.g. "a/b.jpg" with "s" gives "a/b.jpg_s".
     */
    private static String appendSuffix(String url, String suffix){
        return String.format("%s_%s",url, suffix);
    }

    /**
     * Blank gives null and a value starting with http (https included) is kept. Anything else gets
     * fileHost and a slash in front, e.g. "doc/x.pdf" becomes fileHost/doc/x.pdf. The check is
     * case-sensitive, unlike resolveImageUrl.
     */
    public static String resolveUrl(String url) {
        if(StringUtils.isBlank(url)){
            url = null;
        }else if(!url.startsWith("http")) {
            url = String.format("%s/%s", ApiClient.fileHost(), url);
        }
        return url;
    }

    /**
     * A relative path gets the size suffix before the host prefix: small gives fileHost/p_s,
     * middle gives fileHost/p_m, and original gives fileHost/p.
     */
    public static String resolveImageUrl(ImageSize size, String url) {
        if(StringUtils.isBlank(url)) {
            url = null;
        } else if(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("file")) {
            // absolute URLs are kept as they are
        } else {
            String fileHost = ApiClient.fileHost();
            if(size == ImageSize.small){
                url = appendSuffix(url, "s");
            } else if(size == ImageSize.middle) {
                url = appendSuffix(url, "m");
            }
            url = String.format("%s/%s",fileHost, url);
        }
        return url;
    }

    public void loadImage(String url, ImageCallback callback) {
        // Uses the middle size.
        loadImage(ImageSize.middle, url, callback);
    }

    public void loadImage(ImageSize size, String url, ImageCallback callback) {
        // Blank URLs return at once and the callback is never called.
        if(StringUtils.isBlank(url)) {
            return;
        } else {
            url = resolveImageUrl(size, url);
            // The resolved URL is both address and key, so each size of one path is cached
            // separately.
            asyncLoader.loadImage(url, url, callback);
        }
    }

    public void downloadFile(String url, FileCallback callback) {
        if(StringUtils.isBlank(url)){
            return;
        } else {
            url = resolveUrl(url);
            fileDownloader.download(url, url, callback);
        }
    }
}
