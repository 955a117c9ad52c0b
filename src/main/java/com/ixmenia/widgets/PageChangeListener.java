/*
 * Gives the support ViewPager's page-change listener a name in this package.
 */
package com.ixmenia.widgets;

public interface PageChangeListener extends android.support.v4.view.ViewPager.OnPageChangeListener {

}
