/*
 * Draws 27 letter cells evenly down the view and maps a touch's y position to a cell index.
 * onTouchEvent keeps that index in touchedIndex, which onDraw reads to highlight the cell. The
 * listener and the TextView are both optional, and each is told only when the index changes.
 */
package com.ixmenia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The A to Z (then #) letter bar beside a sorted list. Touching or sliding over it reports each
 * newly touched letter to the listener and shows it in the given TextView until the finger lifts.
 */
public class AZSideBar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 while no finger is down; otherwise the last valid index into LETTERS that the finger
     * crossed.
     */
    private int touchedIndex = -1;
    private TextView textView;
    private OnTouchingLetterChangedListener listener;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public AZSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // Sized in scaled pixels, so the letters follow the user's font size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        // Example: a 540 px tall bar gives 540 / 27 = 20 px per cell.
        float cellHeight = (float) getHeight() / LETTERS.length;
        // Each letter's baseline sits at the middle of its cell, lowered by half the text height.
        float baselineOffset = (cellHeight - paint.ascent() - paint.descent()) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == touchedIndex ? Color.BLUE : Color.DKGRAY);
            paint.setFakeBoldText(i == touchedIndex);
            // x is the horizontal centre because the paint aligns text to CENTER.
            canvas.drawText(LETTERS[i], width / 2f, cellHeight * i + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scales y from 0..height onto 0..27 before truncating: with height 540, y = 100 gives 100
        // / 540 * 27 = 5.0, which is index 5 (F). Values outside 0..26 are ignored below.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                if (textView != null) {
                    textView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                // Further moves within the same cell change nothing, so the listener fires once
                // for each letter entered.
                if (index != touchedIndex && index >= 0 && index < LETTERS.length) {
                    touchedIndex = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (textView != null) {
                        textView.setText(LETTERS[index]);
                        textView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Claims every event, so the view keeps receiving the move and up events of the gesture.
        return true;
    }
}
