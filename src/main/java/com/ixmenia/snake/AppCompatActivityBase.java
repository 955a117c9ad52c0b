/*
 * Provides the shared activity behaviour for every screen in the app. It locks the screen to
 * portrait, lets subclasses build their views in initView, tints the status bar and pads the
 * content on KitKat, registers a receiver for the "finish" action, and reports resume and pause to
 * Umeng analytics. Because setContentView is overridden, any layout with R.id.toolbar becomes the
 * support action bar, and title changes reach its custom title view. setupOverflowMenu puts one
 * overflow item with a badge in the menu. Tapping that item or pressing the hardware menu key
 * opens a popup list that is built once from menuResId and shares badgeCounts with its adapter.
 */
package com.ixmenia.snake;

import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.ixmenia.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有Activity的基类
 *
 */
public abstract class AppCompatActivityBase extends AppCompatActivity {

    /**
     * Read only by showBadgeCount. Only setBadgeVisible changes it.
     */
    private boolean badgeEnabled = false;
    /**
     * Maps a menu item id to its count. Counts set before the popup exists are kept here and
     * handed to the adapter when the popup is first built.
     */
    private Map<Integer, Integer> badgeCounts = new HashMap<>();
	private ListView popupListView;
	/**
	 * menu is the options menu passed to setupOverflowMenu. popupMenu is inflated from menuResId
	 * the first time the overflow opens.
	 */
	private Menu menu, popupMenu;
	private int menuResId;
	private ImageView badgeNoNumberView;
	private TextView badgeNumberView;
	private View overflowPopupView;
	private PopupWindow overflowPopup;
	private PopupMenuAdapter popupAdapter;
	private Toolbar toolbar;
	private TextView titleView;
    private Button leftButton;

	/**
	 * Subclasses return true to show the back arrow. It is read once, in applyToolbarStyle.
	 */
	protected boolean isHomeAsUpEnabled() {
		return false;
	}

    protected Button getLeftButton() {
        return leftButton;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		// initView is expected to call setContentView, which also wires the toolbar, before the
		// padding step looks up the content frame.
		initView(savedInstanceState);
		applyTranslucentStatusPadding();
		
		// 初始化友盟推送SDK
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("finish");
	    // Any broadcast with action "finish" reaches this receiver while the activity is alive.
	    // onDestroy unregisters it.
	    finishReceiver = new ActivityFinishBroadcastReceiver(this);
	    registerReceiver(finishReceiver, filter);
	}

	ActivityFinishBroadcastReceiver finishReceiver;
	
	protected abstract void initView(Bundle savedInstanceState);
	
	/**
	 * 应用主色调
	 */
	protected int getPrimaryColorRes() {
		return R.color.main_color;
	}
	
	/**
	 * 设置状态栏颜色
	 * @param color
	 */
	protected void applyStatusBarColor(int color) {
		// On Lollipop and later the window colours the status bar itself. On KitKat a tint view
		// from SystemBarTintManager stands in for it. Earlier versions only get the toolbar
		// colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.setStatusBarColor(color);
		}
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
	    		Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	        SystemBarTintManager tintManager = new SystemBarTintManager(this);
	        tintManager.setStatusBarTintEnabled(true);
	        tintManager.setStatusBarTintColor(color);
	    }
	    
	    // Null unless setupToolbar found a view with R.id.toolbar.
	    if (toolbar != null) {
	    	toolbar.setBackgroundColor(color);
	    }
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
	
	/**
	 * 此处全局设置TitleBar颜色
	 * 如需要单独处理该页面TitleBar颜色，请继承此方法
	 */
	protected void applyTranslucentStatusPadding() {
	    // Runs only on API 19 and 20, where the status bar is made translucent and a tint view
	    // drawn behind it.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
	    		Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	        setTranslucentStatusFlag(true);
	        SystemBarTintManager tintManager = new SystemBarTintManager(this);
	        tintManager.setStatusBarTintEnabled(true);
	        tintManager.setStatusBarTintResource(getPrimaryColorRes());
	        View content = findViewById(android.R.id.content);
	        if (content != null) {
	        	// 为半透明状态栏和底部导航栏留出空间
	        	SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
				// The top padding is replaced by the status bar height so content starts below it.
				// The navigation bar inset is added to the existing bottom padding.
				content.setPadding(content.getPaddingLeft(),
						config.getPixelInsetTop(false),
						content.getPaddingRight(),
						content.getPaddingBottom() + config.getPixelInsetBottom());
	        }
	    }
	}
	
	protected void setupToolbar() {
		View toolbarView = findViewById(R.id.toolbar);
		if (toolbarView != null) {
			toolbar = (Toolbar)toolbarView;
		}
		// Also called with null, which applyToolbarStyle ignores.
		applyToolbarStyle((Toolbar)toolbarView);
	}

	/**
	 * Makes the given toolbar the support action bar, with its title view, left button and up
	 * indicator. setupToolbar runs it for R.id.toolbar, which getToolbar keeps returning.
	 */
	protected void applyToolbarStyle(Toolbar toolbarView) {
		if (toolbarView != null) {
			setSupportActionBar(toolbarView);
			titleView = (TextView)toolbarView.findViewById(R.id.toolbar_title);
            leftButton = (Button)toolbarView.findViewById(R.id.toolbar_left_button);
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setHomeAsUpIndicator(R.drawable.abc_ic_back2_selector);
				// With a custom title view present, the built-in title is hidden so the title is
				// not drawn twice. onTitleChanged fills the custom view instead.
				if (titleView != null) {
					ab.setDisplayShowTitleEnabled(false);
				}
				// Only switches the arrow on; a false result leaves the action bar default as it
				// is.
				if (isHomeAsUpEnabled()) {
					ab.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}
	
	/**
	 * The common overflow menu is inflated into the given menu. menuResId is kept for the popup,
	 * which is built on first open. Both badge views start hidden.
	 */
	protected void setupOverflowMenu(Menu menu, int menuResId) {
		this.menuResId = menuResId;
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_common_overflow, this.menu);
		MenuItem mi = this.menu.findItem(R.id.action_overflow);
		mi.setActionView(R.layout.actionview_overflow_badge);
		View actionView = mi.getActionView();
		badgeNumberView = (TextView)actionView.findViewById(R.id.tv_badge_number);
		badgeNoNumberView = (ImageView)actionView.findViewById(R.id.iv_badge_no_number);
		badgeNumberView.setVisibility(View.GONE);
		badgeNoNumberView.setVisibility(View.GONE);
		// A custom action view takes the clicks itself, so they are routed by hand to the same
		// handler as a normal menu selection.
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuItem mi = AppCompatActivityBase.this.menu.findItem(R.id.action_overflow);
				onOptionsItemSelected(mi);
			}
		});
	}
	
	/**
	 * Switches to the dot badge. Any number shown is hidden.
	 */
	protected void setBadgeVisible(boolean visible) {
		this.badgeEnabled  = visible;
		badgeNumberView.setVisibility(View.GONE);
		if (visible) {
			badgeNoNumberView.setVisibility(View.VISIBLE);
		} else {
			badgeNoNumberView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Has no effect unless setBadgeVisible(true) ran earlier. A count of 3, for example, shows as
	 * the text "3" in place of the dot.
	 */
	protected void showBadgeCount(int count) {
		if (badgeEnabled) {
			badgeNoNumberView.setVisibility(View.GONE);
			badgeNumberView.setText(String.valueOf(count));
			badgeNumberView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * The count is always stored. The open adapter is refreshed only if the popup was already
     * built.
     */
    public void setBadgeCount(int menuItemId, int unread) {
        badgeCounts.put(menuItemId, unread);
        if (popupAdapter != null) {
            popupAdapter.setBadgeNumber(menuItemId, unread);
            popupAdapter.notifyDataSetChanged();
        }

    }

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setupToolbar();
	}

	public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) {
        	titleView.setText(title);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatusFlag(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
	}
	
	/**
	 * The up arrow takes the same path as the hardware back key.
	 */
	public void goBack() {
		onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The menu key opens the popup only after setupOverflowMenu has stored a menu. Otherwise
		// the key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && null != menu) {
			MenuItem mi = menu.findItem(R.id.action_overflow);
			onOptionsItemSelected(mi); 
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
			
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// android.R.id.home is the up arrow in the action bar.
		if (itemId == android.R.id.home) {
			goBack();
			handled = true;
		} else if (itemId == R.id.action_overflow){
			// The popup drops down from the overflow action view in the toolbar.
			View overflowView = findViewById(R.id.action_overflow);
			// The popup is built once and reused. Later taps only show it again.
			if (overflowPopupView == null) {
				overflowPopupView = LayoutInflater.from(this).inflate(R.layout.popup_menu, null);
				popupListView = (ListView)overflowPopupView.findViewById(R.id.listView);
				popupMenu = new MenuBuilder(this);
				getMenuInflater().inflate(menuResId, popupMenu);
				popupAdapter = new PopupMenuAdapter(this, popupMenu, badgeCounts);
				popupListView.setAdapter(popupAdapter);
				popupListView.setOnItemClickListener(new OverflowItemClickListener());
				overflowPopup = new PopupWindow(overflowPopupView, 
						getResources().getDimensionPixelOffset(R.dimen.popmenu_width), 
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// A background drawable lets the focusable popup close on outside touches and the
				// back key.
				overflowPopup.setBackgroundDrawable(new ColorDrawable(0));
				overflowPopup.setFocusable(true);
				overflowPopup.setOutsideTouchable(true);
				overflowPopup.update();
				// measure(0, 0) measures with no limit, so the width becomes the content's natural
				// width and replaces popmenu_width.
				overflowPopupView.measure(0, 0);
				overflowPopup.setWidth(overflowPopupView.getMeasuredWidth());
			}
			overflowPopup.showAsDropDown(overflowView, 0, getResources().getDimensionPixelSize(R.dimen.popmenu_yoff));
		}
		// The overflow branch leaves handled false, so the result for it comes from the
		// superclass.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The row id is taken as a menu item id and run through onOptionsItemSelected, so subclasses
	 * handle popup items like toolbar items. The popup closes whether or not an item is found.
	 */
	private class OverflowItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (popupMenu != null) {
				MenuItem item = popupMenu.findItem((int)id);
				if (item != null) {
					onOptionsItemSelected(item);
				}
				if (overflowPopup != null && overflowPopup.isShowing()) {
					overflowPopup.dismiss();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Matches the MobclickAgent.onPause call below for Umeng session tracking.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void logMessage(String message) {
		// The log tag is the runtime class name, so entries show the concrete subclass.
		if (Logger.enabled) {
			Logger.log(getClass().getName(), message);
		}
	}
	
}
