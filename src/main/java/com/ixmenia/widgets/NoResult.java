/*
 * Lays out one centred gray label with a click handler on the whole layout. The view is either
 * built in code with its text or inflated from XML, with the text set later through setText. Both
 * constructors share init, which must run before setText because it creates the label. The
 * listener is read at each click, and with none set a tap does nothing.
 */
package com.ixmenia.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The empty-list notice: shows its text, and a tap on it goes to the retry listener (which may
 * do anything, e.g. open the screen that adds items).
 */
public class NoResult extends LinearLayout {
    private TextView textView;
    private OnRetryListener retryListener;

    public interface OnRetryListener {
        void onRetry(NoResult view);
    }

    /** Made in code: fills the parent it is added to. */
    public NoResult(Context context, String text) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        init(context);
        setText(text);
    }

    public NoResult(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An inflated view takes its size from the XML attributes and starts with an empty label
        // until setText is called.
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.GRAY);
        textView.setTextSize(16);
        addView(textView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry(NoResult.this);
                }
            }
        });
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setOnRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }
}
