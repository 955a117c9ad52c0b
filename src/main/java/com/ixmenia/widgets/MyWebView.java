/*
 * Enables JavaScript in the constructor, so every instance inflated from a layout has it before
 * any page loads.
 */
package com.ixmenia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The in-app browser's WebView. JavaScript is on, since the pages talk to the app through the
 * injected bridge and "javascript:" calls.
 */
public class MyWebView extends WebView {
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
