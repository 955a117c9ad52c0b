/*
 * Keeps one Scroller and a main-looper Handler that re-posts its message while the Scroller runs.
 * Each message reads the Scroller's position, sends the change since lastScroll as a delta and
 * picks the next step: a finished MESSAGE_SCROLL leads to justify, and a finished MESSAGE_JUSTIFY
 * leads to finishScrolling. scrollingPerformed makes onStarted and onFinished come once per scroll
 * session, and a finger going down stops any animation and clears pending messages.
 */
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
 * content by -distance in total: the deltas sum to -distance. It works along one axis:
 * HorizontalWheelScroller and VerticalWheelScroller choose which.
 */
public class WheelScroller {
    public interface ScrollCallback {
        void onStarted();

        void onScroll(int delta);

        void onFinished();

        void onJustify();
    }

    /**
     * Used when scroll is given a time of 0.
     */
    private static final int SCROLLING_DURATION = 400;

    /** Under this many pixels from its end, an animation is finished at once. */
    private static final int MIN_DELTA_FOR_SCROLLING = 1;

    private static final int MESSAGE_SCROLL = 0;
    private static final int MESSAGE_JUSTIFY = 1;

    private final boolean vertical;
    private ScrollCallback callback;
    private GestureDetector gestureDetector;
    private Scroller scroller;
    private int lastScroll;
    private float lastTouched;
    private boolean scrollingPerformed;

    WheelScroller(Context context, ScrollCallback callback, boolean vertical) {
        this.callback = callback;
        this.vertical = vertical;
        // gestureListener is a field initialiser, which Java runs before the constructor body, so
        // it is already set here.
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
    }

    public void scroll(int distance, int timeMs) {
        scroller.forceFinished(true);
        // The Scroller starts at 0, so lastScroll is reset to match. Example: distance 100 read at
        // 0, 40 and 100 gives deltas of -40 and then -60.
        lastScroll = 0;
        scroller.startScroll(0, 0, vertical ? 0 : distance, vertical ? distance : 0, timeMs != 0 ? timeMs : SCROLLING_DURATION);
        setNextMessage(MESSAGE_SCROLL);
        startScrolling();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // forceFinished and clearMessages stop a fling under the finger without calling
                // onFinished, so scrollingPerformed stays true and the next move does not fire
                // onStarted again.
                lastTouched = position(event);
                scroller.forceFinished(true);
                clearMessages();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves right or down. Truncation drops sub-pixel moves,
                // and lastTouched changes only when a whole pixel was reported, so slow moves add
                // up instead of being lost.
                int distance = (int) (position(event) - lastTouched);
                if (distance != 0) {
                    startScrolling();
                    callback.onScroll(distance);
                    lastTouched = position(event);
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
            lastScroll = 0;
            // Negated so that a fling toward positive x or y makes the Scroller count down;
            // lastScroll - current then comes out positive, the same sign a drag in that direction
            // gives.
            int velocity = (int) -(vertical ? velocityY : velocityX);
            // The limits lie far beyond any reachable offset, so the fling ends only by slowing
            // down.
            int min = -Integer.MAX_VALUE / 2;
            int max = Integer.MAX_VALUE / 2;
            if (vertical) {
                scroller.fling(0, 0, 0, velocity, 0, 0, min, max);
            } else {
                scroller.fling(0, 0, velocity, 0, min, max, 0, 0);
            }
            setNextMessage(MESSAGE_SCROLL);
            return true;
        }
    };

    private Handler animationHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            scroller.computeScrollOffset();
            int current = vertical ? scroller.getCurrY() : scroller.getCurrX();
            int delta = lastScroll - current;
            lastScroll = current;
            if (delta != 0) {
                callback.onScroll(delta);
            }

            // The scroller may creep towards its end, so a near end counts as the end.
            if (Math.abs(current - (vertical ? scroller.getFinalY() : scroller.getFinalX())) < MIN_DELTA_FOR_SCROLLING) {
                scroller.forceFinished(true);
            }
            if (!scroller.isFinished()) {
                // Re-posts the same message kind, so a settling scroll stays a justify step until
                // it ends.
                animationHandler.sendEmptyMessage(msg.what);
            } else if (msg.what == MESSAGE_SCROLL) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    private float position(MotionEvent event) {
        return vertical ? event.getY() : event.getX();
    }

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
        // If onJustify called scroll, that call posted MESSAGE_SCROLL, which setNextMessage
        // replaces with MESSAGE_JUSTIFY. The settle still animates, but its end goes to
        // finishScrolling rather than back to justify.
        setNextMessage(MESSAGE_JUSTIFY);
    }

    private void startScrolling() {
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            callback.onStarted();
        }
    }

    private void finishScrolling() {
        // A tap with no movement reaches here with no session begun, so onFinished is skipped.
        if (scrollingPerformed) {
            callback.onFinished();
            // A scroll started from onFinished (a settle back into range) finishes later.
            scrollingPerformed = !scroller.isFinished();
        }
    }
}
