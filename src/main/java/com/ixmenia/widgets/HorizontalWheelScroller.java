/*
 * Fixes the WheelScroller's axis to x by passing false for vertical, so drags, flings and scroll
 * calls all work along x.
 */
package com.ixmenia.widgets;

import android.content.Context;

/** The horizontal WheelScroller that RulerWheel hands its touches to. */
public class HorizontalWheelScroller extends WheelScroller {
    public interface HorizontalScrollCallback extends ScrollCallback {
    }

    public HorizontalWheelScroller(Context context, HorizontalScrollCallback callback) {
        super(context, callback, false);
    }
}
