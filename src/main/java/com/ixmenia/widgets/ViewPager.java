/*
 * A support ViewPager that refuses to swipe while the current page is a SwipeLockPage, an empty
 * marker interface. The check applies only to FragmentPagerAdapter adapters. With any other
 * adapter, or none, swiping works as usual; when locked, both touch handling and interception
 * return false.
 */
package com.ixmenia.widgets;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPager extends android.support.v4.view.ViewPager {
  public interface SwipeLockPage {

  }

  public ViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private boolean canSwipe() {
    if (getAdapter() instanceof FragmentPagerAdapter) {
      return !(((FragmentPagerAdapter) getAdapter()).getItem(getCurrentItem()) instanceof SwipeLockPage);
    }
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return !canSwipe() ? false : super.onTouchEvent(event);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return !canSwipe() ? false : super.onInterceptTouchEvent(event);
  }
}
