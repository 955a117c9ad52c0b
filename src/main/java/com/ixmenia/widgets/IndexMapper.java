package com.ixmenia.widgets;

/**
 * A pager adapter's resource ids for each page's tab: its icon selector and its text colour
 * selector (0 for none).
 */
public interface IndexMapper {
  int getIconResId(int i);

  int getTextColorResId(int i);
}
