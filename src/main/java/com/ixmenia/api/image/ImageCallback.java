/*
 * Receives the start, the failure or the bitmap of one image load from AsyncImageLoader.
 */
package com.ixmenia.api.image;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onStart(String url);
    void onError(String url);
    void onComplete(Bitmap bitmap, String url);
}
