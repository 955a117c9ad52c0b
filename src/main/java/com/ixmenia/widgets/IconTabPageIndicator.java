/*
 * Builds one equal-width tab per adapter page when setViewPager is called, and registers itself
 * with the pager. Each page selection then marks the matching child selected before being
 * forwarded to the listener. Children, the badges list and page positions share one index, so tab
 * i, badge i and page i correspond. A tab tap only asks the pager to change page; the new
 * selection comes back through onPageSelected.
 */
package com.ixmenia.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmenia.snake.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab strip under a pager: one tab per page, each with its title under its icon. The adapter
 * is an IndexMapper: getIconResId gives a tab's icon selector and getTextColorResId, where not 0,
 * its text colour selector. The current page's tab is selected, a tap on a tab moves the
 * pager there, and page changes are passed on to the listener set here.
 */
public class IconTabPageIndicator extends LinearLayout implements PageChangeListener {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Filled by addTabs in page order, so showBadge and hideBadge take a page position; a position
     * past the page count throws from List.get.
     */
    private List<View> badges = new ArrayList<View>();

    public IconTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Requires the pager's adapter to be set already and to implement IndexMapper, since addTabs
     * reads and casts it at once.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        addTabs();
        // Needed because the listener only hears of later page changes, not the page shown now.
        setCurrentItem(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void showBadge(int position) {
        badges.get(position).setVisibility(View.VISIBLE);
    }

    public void hideBadge(int position) {
        badges.get(position).setVisibility(View.GONE);
    }

    private void addTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        IndexMapper mapper = (IndexMapper) adapter;
        float density = getResources().getDisplayMetrics().density;
        // The first matching state set wins, and the empty set matches every state, so the
        // selected entry must come first: selected tabs get main_color and all others gray.
        ColorStateList defaultTextColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{getResources().getColor(R.color.main_color), Color.GRAY});

        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;

            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(12);
            tabView.setText(adapter.getPageTitle(i));
            tabView.setTextColor(defaultTextColors);
            // The icon goes in the top slot, above the title, at its own size; an icon selector
            // follows the tab's selected state.
            tabView.setCompoundDrawablesWithIntrinsicBounds(0, mapper.getIconResId(i), 0, 0);
            // 0 means no override, which keeps the default selected and gray colours.
            if (mapper.getTextColorResId(i) != 0) {
                tabView.setTextColor(getResources().getColorStateList(mapper.getTextColorResId(i)));
            }

            // A small red dot at the top right of the icon and title.
            View badge = new View(getContext());
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            badge.setBackgroundDrawable(dot);
            badge.setVisibility(View.GONE);
            // 8 dp; on a screen of density 2 that is 16 px.
            int dotSize = (int) (8 * density);
            badges.add(badge);

            // The inner frame wraps the title tightly, so the badge's TOP|RIGHT gravity puts the
            // dot at the corner of the icon and title, not of the whole tab cell.
            FrameLayout content = new FrameLayout(getContext());
            content.addView(tabView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            content.addView(badge, new FrameLayout.LayoutParams(dotSize, dotSize,
                    Gravity.TOP | Gravity.RIGHT));

            // The outer frame fills the tab's share of the strip and centres the content; it is
            // the clickable child that setCurrentItem selects.
            FrameLayout tab = new FrameLayout(getContext());
            tab.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip's width equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    private void setCurrentItem(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Selecting the outer frame passes the selected state down to its descendants, which
            // drives the text colour and icon selectors.
            getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
