/*
 * Runs a four-page swipeable intro with a row of page indicators, and its last page holds a start
 * button that leaves the intro. initPager builds the page views and the adapter, then
 * initIndicators binds one indicator image to each page. onPageSelected keeps the selected
 * indicator in step with the pager and hides the row on the last page. The start button marks the
 * first run as done in the "settings" preferences and opens the screen that nextScreen chooses;
 * nextScreen is also visible to other code in the package.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;

    private GuidePagerAdapter pagerAdapter;
    private List<View> pages;
    private LinearLayout indicatorLayout;
    /**
     * Holds one entry per page, taken in order from the children of the indicator layout;
     * currentIndex is the entry shown as selected.
     */
    private ImageView[] indicators;
    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initPager();
        initIndicators();
    }

    /**
     * Inflates one page without a parent, sets its image, and shows the start button only when
     * showStart is true.
     */
    private View createPage(LayoutInflater inflater, int res, boolean showStart) {
        View v = inflater.inflate(R.layout.activity_guide_item, null);
        ((ImageView) v.findViewById(R.id.image)).setImageResource(res);
        Button button = (Button) v.findViewById(R.id.btn_start);
        if (showStart) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        return v;
    }

    private void initPager() {
        LayoutInflater inflater = LayoutInflater.from(this);
        pages = new ArrayList<View>();
        pages.add(createPage(inflater, R.mipmap.guide_1, false));
        pages.add(createPage(inflater, R.mipmap.guide_2, false));
        pages.add(createPage(inflater, R.mipmap.guide_3, false));
        // Only the last page gets a visible start button; the adapter wires its click when that
        // page is instantiated.
        pages.add(createPage(inflater, R.mipmap.guide_4, true));

        pagerAdapter = new GuidePagerAdapter(pages, this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
    }


    private void initIndicators() {
        indicatorLayout = (LinearLayout) findViewById(R.id.ll);
        // The layout needs at least as many children as there are pages, since child i becomes
        // indicator i.
        indicators = new ImageView[pages.size()];

        for (int i = 0; i < pages.size(); i++) {
            indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
            indicators[i].setSelected(false);
        }

        // The pager starts on page 0, so the first indicator is selected.
        currentIndex = 0;
        indicators[currentIndex].setSelected(true);
    }

    private void selectIndicator(int index) {
        // Ignores out-of-range indexes and the index already selected, so exactly one indicator
        // stays selected.
        if (index < 0 || index > (pages.size() - 1) || currentIndex == index) {
            return;
        }

        indicators[index].setSelected(true);
        indicators[currentIndex].setSelected(false);

        currentIndex = index;
    }

    /**
     * The pages are the same View objects kept in the list, so each one is added to and removed
     * from the pager rather than built per position.
     */
    class GuidePagerAdapter extends PagerAdapter {
        private List<View> pages;
        private Activity activity;

        public GuidePagerAdapter(List<View> pages, Activity activity) {
            this.pages = pages;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return pages != null ? pages.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key, since instantiateItem returns the page view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position), 0);
            // For the last page, the start button found in the container gets a listener that
            // records the first run and leaves the intro.
            if( position == pages.size() - 1 ){
                Button button = (Button) container.findViewById(R.id.btn_start);
                View.OnClickListener btnStartOnClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        markFirstRunDone();
                        enterApp();
                    }
                };
                button.setOnClickListener(btnStartOnClickListener);
            }
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }

        private void enterApp() {
            Intent intent = new Intent(activity, nextScreen(activity));
            activity.startActivity(intent);
            activity.finish();
        }

        /**
         * Writes isFirstIn as false in the private "settings" preferences; apply saves it in the
         * background.
         */
        private void markFirstRunDone() {
            SharedPreferences preferences = activity.getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isFirstIn", false);
            editor.apply();
        }
    }

    /**
     * 判断是否没有当前登录用户
     */
    static Class<?> nextScreen(Context context) {
        // Example: no saved user, or a user who is not logged in, goes to LoginActivity. A
        // logged-in user with an empty nickname goes to SetNicknameActivity, and any other user
        // goes to MainActivity.
        Class<?> nextClass = LoginActivity.class;
        User user = UserManager.getCurrentUser(context);
        if (user != null && user.isLogin) {
            if (StringUtils.isEmpty(user.nickname)) nextClass = SetNicknameActivity.class;
            else nextClass = MainActivity.class;
        }
        return nextClass;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        selectIndicator(position);

        // On the last page, position 3 of 4, the indicator row is hidden; on any other page it is
        // shown.
        if (position == (pages.size() - 1))
            indicatorLayout.setVisibility(View.GONE);
        else
            indicatorLayout.setVisibility(View.VISIBLE);
    }
}
