/*
 * Forwards a view tap to fragment as a selection of its menu's overflow item, so fragment and its
 * menu must be set first.
 */
package com.ixmenia.snake;

import android.view.MenuItem;
import android.view.View;

class OverflowClickListener implements View.OnClickListener {
    BaseFragment fragment;

    @Override
    public void onClick(View v) {
        MenuItem item = fragment.menu.findItem(R.id.action_overflow);
        fragment.onOptionsItemSelected(item);
    }
}
