/*
 * Builds its only view in code: a black ViewPager whose adapter creates a PhotoView for each page
 * on demand and starts an original-size image load into it. The view is removed again when the
 * pager discards that page. The pager opens at the index from the intent, or at 0 when that extra
 * is absent.
 */
package uk.co.senab.photoview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;

/**
 * The app's full-screen image pager (not part of the PhotoView library): pages through the
 * "image_urls" extra (String[]) from the "image_index" extra (int), each image at original size
 * in a zoomable PhotoView.
 */
public class ImagePagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] imageUrls = getIntent().getStringArrayExtra("image_urls");
        int index = getIntent().getIntExtra("image_index", 0);

        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageUrls.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView photoView = new PhotoView(container.getContext());
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                ImageManager.instance.loadImage(ImageManager.ImageSize.original, imageUrls[position],
                        new ImageViewCallback(photoView));
                // Returning the view itself as the page key is what lets isViewFromObject compare
                // by identity.
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // Called after setAdapter, so the page count is known when the start page is chosen.
        pager.setCurrentItem(index);
        setContentView(pager);
    }
}
