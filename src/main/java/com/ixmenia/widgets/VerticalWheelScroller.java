/*
 * Fixes the WheelScroller's axis to y by passing true for vertical; the callback interface adds no
 * methods of its own.
 */
package com.ixmenia.widgets;

import android.content.Context;

/** The vertical WheelScroller that VerticalRulerWheel hands its touches to. */
public class VerticalWheelScroller extends WheelScroller {
    public interface VerticalScrollCallback extends ScrollCallback {
    }

    public VerticalWheelScroller(Context context, VerticalScrollCallback callback) {
        super(context, callback, true);
    }
}
