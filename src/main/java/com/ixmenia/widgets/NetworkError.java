/*
 * Builds its whole view in code: a centred gray label inside a layout that fills the parent, with
 * the click handler on the entire layout rather than on the label. The listener is read at click
 * time, so it may be set or replaced after the view is added; with none set, a tap does nothing.
 */
package com.ixmenia.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fills its parent with a "network error" notice. A tap on it goes to the retry listener; showing
 * and hiding it is left to the screen that added it.
 */
public class NetworkError extends LinearLayout {
    private OnRetryListener retryListener;

    public interface OnRetryListener {
        void onRetry(NetworkError view);
    }

    public NetworkError(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);

        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.GRAY);
        textView.setTextSize(16);
        textView.setText("网络不给力，点击重试");
        addView(textView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    // Passes this view, so the listener can act on the notice that was tapped.
                    retryListener.onRetry(NetworkError.this);
                }
            }
        });
    }

    public void setOnRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }
}
