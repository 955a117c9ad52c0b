package com.ixmenia.widgets;

/**
 * Two int-to-int conversions between index spaces; each implementation defines the mapping.
 */
public interface IndexMapper {
  int toRealIndex(int i);

  int toVirtualIndex(int i);
}
