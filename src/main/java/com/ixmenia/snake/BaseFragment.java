/*
 * Base for the app's tab fragments. It holds a tab title, icon and text-colour resource, and
 * reports page start and end to the analytics agent under that title on resume and pause. It turns
 * the user-visibility hint into onVisible and onHidden callbacks for subclasses. It also serves an
 * overflow popup: selecting the overflow item lazily builds a PopupWindow listing a menu inflated
 * from menuResId. A tap on a row is routed back into onOptionsItemSelected with the matching item
 * before the popup closes.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class BaseFragment extends Fragment {
    /**
     * Page name given to the analytics agent; the same value must be in place at both resume and
     * pause so the start and end calls pair up.
     */
    private String title;
    private int iconResId;
    private int textColorResId;

    private MainActivity mainActivity;

    private View popupContentView;
    private ListView popupListView;
    private PopupMenuAdapter popupAdapter;
    private Map<Integer, Integer> menuCounts = new HashMap<>();
    private PopupWindow popupWindow;
    private MenuInflater menuInflater;
    Menu menu;
    private Menu popupMenu;
    private boolean menuInitialized = false;
    private int menuResId;

    /**
     * Last hint passed to setUserVisibleHint, kept so onActivityCreated can replay it once an
     * activity exists.
     */
    private boolean userVisible;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getTextColorResId() {
        return textColorResId;
    }

    public void setTextColorResId(int textColorResId) {
        this.textColorResId = textColorResId;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(title);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    protected final void notifyVisible() {
        onVisible();
    }

    protected void onVisible() {
    }

    protected void onHidden() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Replays the stored hint now that getActivity() is non-null, because a hint set before
        // attach only stored the flag and fired neither callback.
        setUserVisibleHint(userVisible);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.userVisible = isVisibleToUser;

        // Without an activity the flag is only recorded. With one, onVisible fires only when the
        // hint is true and isVisible() also holds; every other case, including a true hint on a
        // fragment not yet shown, goes to onHidden.
        if (getActivity() != null) {
            if (isVisibleToUser && isVisible()) {
                notifyVisible();
            } else {
                onHidden();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private class MenuItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (popupMenu != null) {
                MenuItem item = popupMenu.findItem((int) id);
                if (item != null) {
                    onOptionsItemSelected(item);
                }
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Does nothing unless menuInflater is set. The popup is built on the first overflow tap
        // only and reused for later taps, so a change to menuResId after that is not picked up.
        if (item.getItemId() == R.id.action_overflow) {
            if (menuInflater != null) {
                View menuAnchor = getActivity().findViewById(R.id.action_overflow);
                if (popupContentView == null) {
                    popupContentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_menu, null);
                    popupListView = (ListView) popupContentView.findViewById(R.id.listView);
                    popupMenu = new MenuBuilder(getActivity());

                    menuInflater.inflate(menuResId, popupMenu);

                    popupAdapter = new PopupMenuAdapter(getActivity(), popupMenu, menuCounts);
                    popupListView.setAdapter(popupAdapter);
                    popupListView.setOnItemClickListener(new MenuItemClickListener());

                    // Width starts at the popmenu_width dimension and is then replaced by the
                    // content's measured width below.
                    popupWindow = new PopupWindow(popupContentView, getResources().getDimensionPixelOffset(R.dimen.popmenu_width),
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    // A background drawable together with focusable and outside-touchable lets a
                    // touch outside the popup, or the back key, dismiss it.
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupWindow.setFocusable(true);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.update();

                    popupContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    popupWindow.setWidth(popupContentView.getMeasuredWidth());
                }
                popupWindow.showAsDropDown(menuAnchor, 0, getResources().getDimensionPixelSize(R.dimen.fragment_popmenu_yoff));
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
