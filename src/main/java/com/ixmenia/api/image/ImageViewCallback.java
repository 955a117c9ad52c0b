/*
 * Shows a loaded bitmap in the given ImageView; start and error do nothing, so the view keeps its
 * current image.
 */
package com.ixmenia.api.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageViewCallback implements ImageCallback {
	
	ImageView imgView;
	
	public ImageViewCallback(ImageView imageView) {
		imgView = imageView;
	}
	
	@Override
	public void onComplete(Bitmap bitmap, String url) {
		imgView.setImageBitmap(bitmap);
	}

	@Override
	public void onStart(String url) {
	    
	}

	@Override
	public void onError(String url) {
	    
	}

}
