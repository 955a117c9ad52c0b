/*
 * Hosts a pager of five tab fragments with an icon tab indicator, and links the screen to
 * MainService. It starts the service and registers a remind-changed receiver with this activity as
 * its listener, which drives the badges on tabs 1 and 2. It also starts an update check. Selecting
 * a page sets currentPage and swaps the toolbars and status-bar colour to match that page's
 * fragment. Back goes first to page 0 and then needs a second press within two seconds to exit. On
 * destroy the activity broadcasts a quit intent, unregisters the receiver and stops the service it
 * started.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixmenia.snake.entities.MessageRemind;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.UpdateManager;
import com.ixmenia.widgets.IconTabPageIndicator;
import com.ixmenia.widgets.IndexMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the five tab fragments in a pager. It listens for remind changes so it can show or hide
 * the badges on tabs 1 and 2.
 */
public class MainActivity extends AppCompatActivityBase implements MainService.MessageRemindListener {

    /**
     * Holds the fragments built by createTabs. onPageSelected reads fragments and titles through
     * it, so it must be assigned before the listener first runs.
     */
    private PageAdapter pageAdapter;

    private com.ixmenia.widgets.ViewPager viewPager;

    private IconTabPageIndicator tabIndicator;

    private Intent serviceIntent;

    private MainService.MessageRemindChangedReceiver remindReceiver;

    /**
     * Time in milliseconds of the last exit toast on page 0. It starts at 0, so the first back
     * press on page 0 always shows the toast.
     */
    private long lastBackPressTime;

    /**
     * Set in createTabs to the third tab's fragment instance.
     */
    private ReceivedPacketFragment packetTab;

    private UpdateManager updateManager;

    /**
     * Written only by onPageSelected. onBackPressed reads it to choose between jumping to page 0
     * and the exit logic.
     */
    private int currentPage;

    /**
     * Second toolbar, shown only while the packet tab is selected and handed out through
     * getPacketToolbar.
     */
    private Toolbar packetToolbar;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        // Must be found before initViews, because initViews runs onPageSelected(0), which sets
        // this toolbar's visibility.
        packetToolbar = (Toolbar) findViewById(R.id.packet_toolbar);
        initViews();
        // Runs after initViews because setListener may call onRemindChanged at once, and that call
        // needs tabIndicator.
        registerRemindReceiver();
        // updateCallback is a field initialised when the activity is constructed, so it already
        // exists when this runs.
        updateManager = new UpdateManager(this, updateCallback);
        updateManager.checkUpdate();
    }

    private void registerRemindReceiver() {
        // setListener is called after registration, and it pushes the cached or stored remind
        // straight away, so badges are right before any broadcast arrives.
        remindReceiver = new MainService.MessageRemindChangedReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        // Must match the action that MainService's handler broadcasts after saving a newer remind.
        intentFilter.addAction("BROADCAST_MESSAGE_REMIND_CHANGED");
        registerReceiver(remindReceiver, intentFilter);
        remindReceiver.setListener(this);

        // The intent is kept so that unregisterServices stops the same service it started here.
        serviceIntent = new Intent(this, MainService.class);
        startService(serviceIntent);
    }

    /**
     * Each step checks for null and then clears its field, so a second call does nothing.
     */
    private void unregisterServices() {
        if (remindReceiver != null) {
            unregisterReceiver(remindReceiver);
            remindReceiver = null;
        }
        if (serviceIntent != null) {
            stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    UpdateManager.UpdateCallback updateCallback = new UpdateManager.UpdateCallback() {
        @Override
        public void checkUpdateCompleted(Boolean hasUpdate, UpdateManager.VersionInfo versionInfo) {
            // The update dialog is shown only when an update exists and the activity is not
            // finishing.
            if (!isFinishing() && hasUpdate) {
                updateManager.showUpdateInfoDlg(versionInfo);
            }
        }

        @Override
        public void onDownloadStart() {
            DialogUtils.showToast(MainActivity.this, "开始下载壹步");
        }
    };

    public Toolbar getPacketToolbar() {
        return packetToolbar;
    }

    @Override
    protected void onDestroy() {
        logMessage("onDestroy");
        // The quit broadcast goes out before the receiver is unregistered and the service is
        // stopped.
        sendBroadcast(new Intent("MAIN_ACTIVITY_QUIT"));
        unregisterServices();
        super.onDestroy();
    }

    private void initViews() {
        viewPager = (com.ixmenia.widgets.ViewPager) findViewById(R.id.view_pager);
        tabIndicator = (IconTabPageIndicator) findViewById(R.id.indicator);

        List<BaseFragment> tabs = createTabs();
        pageAdapter = new PageAdapter(tabs, getSupportFragmentManager());

        viewPager.setAdapter(pageAdapter);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnPageChangeListener(pageChangeListener);
        // Called directly so that currentPage, the toolbars and the status bar are set for the
        // first tab without waiting for a page change.
        pageChangeListener.onPageSelected(0);
    }

    /**
     * Tab order is relied on elsewhere. Page 0 is where back exits, and onRemindChanged badges
     * positions 1 (find) and 2 (packets). setIconResId gets the icon selector; only the packet tab
     * also sets a second selector, its title's colours.
     */
    private List<BaseFragment> createTabs() {
        List<BaseFragment> tabs = new ArrayList<BaseFragment>();

        BaseFragment fragment = new IndexFragment();
        fragment.setTitle(getResources().getString(R.string.tab_me));
        fragment.setIconResId(R.drawable.tab_me_selector);
        tabs.add(fragment);

        fragment = new FindFragment();
        fragment.setTitle(getResources().getString(R.string.tab_find));
        fragment.setIconResId(R.drawable.tab_find_selector);
        tabs.add(fragment);

        fragment = packetTab = new ReceivedPacketFragment();
        fragment.setTitle(getResources().getString(R.string.tab_packet));
        fragment.setIconResId(R.drawable.tab_packet_selector);
        fragment.setTextColorResId(R.drawable.tab_packet_text_color_selector);
        tabs.add(fragment);

        fragment = new MeFragment();
        fragment.setTitle(getResources().getString(R.string.tab_other));
        fragment.setIconResId(R.drawable.tab_other_selector);
        tabs.add(fragment);

        fragment = new SportsFragment();
        fragment.setTitle(getResources().getString(R.string.tab_sports));
        fragment.setIconResId(R.drawable.tab_sports_selector);
        tabs.add(fragment);

        return tabs;
    }

    /**
     * IndexMapper lookups return each tab's stored icon and text colour selectors.
     */
    class PageAdapter extends FragmentPagerAdapter implements IndexMapper {

        private List<BaseFragment> tabs;

        public PageAdapter(List<BaseFragment> tabs, FragmentManager fm) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in createTabs. With five tabs the position must be 0 to
            // 4, otherwise List.get throws IndexOutOfBoundsException.
            return tabs.get(position);
        }

        @Override
        public int getIconResId(int position) {
            return tabs.get(position).getIconResId();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }

        @Override
        public int getTextColorResId(int position) {
            return tabs.get(position).getTextColorResId();
        }
    }

    @Override
    public void onBackPressed() {
        // On any tab other than the first, back switches to tab 0 instead of leaving.
        if (currentPage > 0) {
            viewPager.setCurrentItem(0);
        } else {
            final long now = System.currentTimeMillis();
            // Example: with a last time of 0, a press at 10000 shows the toast and stores 10000. A
            // press at 11500 is 1500 ms later, not over 2000, so super exits. A press at 12500
            // would instead be 2500 ms later and show the toast again.
            if ((now - lastBackPressTime) > 2000) {
                DialogUtils.showToast(this, "再按一次退出壹步");
                lastBackPressTime = now;
            } else {
                super.onBackPressed();
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Stored first so that onBackPressed sees the new page even for tabs whose branch
            // changes nothing else.
            currentPage = position;

            // Picks the chrome by fragment type. The first tab hides both toolbars, the packet tab
            // uses packetToolbar with its own theme, and every other tab shows the main toolbar
            // titled with the page title.
            Fragment fragment = pageAdapter.getItem(position);
            if (fragment instanceof IndexFragment) {
                getToolbar().setVisibility(View.GONE);
                packetToolbar.setVisibility(View.GONE);
                applyStatusBarColor(getResources().getColor(android.R.color.black));
            } else if (fragment instanceof ReceivedPacketFragment) {
                // The packet toolbar is styled before it is made visible, and the main toolbar is
                // hidden so that only one bar shows.
                applyToolbarStyle(packetToolbar);

                getSupportActionBar().setDisplayShowTitleEnabled(false);
                packetToolbar.setVisibility(View.VISIBLE);
                getToolbar().setVisibility(View.GONE);
                setTheme(R.style.AppTheme_Packet);
                applyStatusBarColor(getResources().getColor(R.color.packet_toolbar));
            } else {
                applyStatusBarColor(getResources().getColor(R.color.main_color));

                setTheme(R.style.AppTheme);
                getToolbar().setVisibility(View.VISIBLE);
                packetToolbar.setVisibility(View.GONE);
                applyToolbarStyle(getToolbar());

                getSupportActionBar().setDisplayShowTitleEnabled(false);
                // The title comes from the tab list through the adapter, the same string the tab
                // indicator shows.
                CharSequence title = pageAdapter.getPageTitle(position);
                setTitle(title);
            }
        }
    };

    @Override
    protected int getPrimaryColorRes() {
        return android.R.color.black;
    }

    @Override
    public void onRemindChanged(MessageRemind remind) {
        // remind must be non-null. Both callers, setListener and onReceive, only pass non-null
        // reminds.
        logMessage("onRemindChanged method called, remind's friendRecommends = "
                + remind.friendRecommends
                + ", packetRequests = " + remind.packetRequests
                + ", newPackets = " + remind.newPackets);

        // Example: 0 friend recommendations plus 2 new games gives 2, so badge 1 shows. 0 plus 0
        // hides it.
        if (remind.friendRecommends + remind.newGame > 0) {
            tabIndicator.showBadge(1);
        } else {
            tabIndicator.hideBadge(1);
        }

        // Badge 2 uses the same rule with packet requests plus new packets, e.g. 1 + 0 shows it.
        if (remind.packetRequests + remind.newPackets > 0) {
            tabIndicator.showBadge(2);
        } else {
            tabIndicator.hideBadge(2);
        }
    }
}
