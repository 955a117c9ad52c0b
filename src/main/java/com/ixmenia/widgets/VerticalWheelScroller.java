package com.ixmenia.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

/**
 * Turns a wheel's touches into scroll deltas. A drag reports the finger's own movement, a fling
 * keeps reporting while it slows down, then the wheel is asked to justify (it may call scroll to
 * settle on a tick) and finally told the scrolling has finished. scroll(distance, time) moves the
 * content by -distance in total: the deltas sum to -distance.
 */
public class VerticalWheelScroller {
    public interface VerticalScrollCallback {
        void onStarted();

        void onScroll(int delta);

        void onFinished();

        void onJustify();
    }

    private static final int SCROLLING_DURATION = 400;

    /** Under this many pixels from its end, an animation is finished at once. */
    private static final int MIN_DELTA_FOR_SCROLLING = 1;

    private static final int MESSAGE_SCROLL = 0;
    private static final int MESSAGE_JUSTIFY = 1;

    private VerticalScrollCallback callback;
    private GestureDetector gestureDetector;
    private Scroller scroller;
    private int lastScrollY;
    private float lastTouchedY;
    private boolean scrollingPerformed;

    public VerticalWheelScroller(Context context, VerticalScrollCallback callback) {
        this.callback = callback;
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
    }

    public void scroll(int distance, int timeMs) {
        scroller.forceFinished(true);
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, distance, timeMs != 0 ? timeMs : SCROLLING_DURATION);
        setNextMessage(MESSAGE_SCROLL);
        startScrolling();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchedY = event.getY();
                scroller.forceFinished(true);
                clearMessages();
                break;
            case MotionEvent.ACTION_MOVE:
                int distanceY = (int) (event.getY() - lastTouchedY);
                if (distanceY != 0) {
                    startScrolling();
                    callback.onScroll(distanceY);
                    lastTouchedY = event.getY();
                }
                break;
        }

        // A fling takes over; a plain release settles at once.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    private GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastScrollY = 0;
            scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2,
                    Integer.MAX_VALUE / 2);
            setNextMessage(MESSAGE_SCROLL);
            return true;
        }
    };

    private Handler animationHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = lastScrollY - currY;
            lastScrollY = currY;
            if (delta != 0) {
                callback.onScroll(delta);
            }

            // The scroller may creep towards its end, so a near end counts as the end.
            if (Math.abs(currY - scroller.getFinalY()) < MIN_DELTA_FOR_SCROLLING) {
                scroller.forceFinished(true);
            }
            if (!scroller.isFinished()) {
                animationHandler.sendEmptyMessage(msg.what);
            } else if (msg.what == MESSAGE_SCROLL) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    private void setNextMessage(int message) {
        clearMessages();
        animationHandler.sendEmptyMessage(message);
    }

    private void clearMessages() {
        animationHandler.removeMessages(MESSAGE_SCROLL);
        animationHandler.removeMessages(MESSAGE_JUSTIFY);
    }

    /** The wheel may start a settling scroll here; it runs as the justify step. */
    private void justify() {
        callback.onJustify();
        setNextMessage(MESSAGE_JUSTIFY);
    }

    private void startScrolling() {
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            callback.onStarted();
        }
    }

    private void finishScrolling() {
        if (scrollingPerformed) {
            callback.onFinished();
            // A scroll started from onFinished (a settle back into range) finishes later.
            scrollingPerformed = !scroller.isFinished();
        }
    }
}
