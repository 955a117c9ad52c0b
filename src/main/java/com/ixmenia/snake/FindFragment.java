/*
 * Shows a page of four entries that open the friend list, a web page, friend recommendations and
 * the blog list, with badges fed by message-remind broadcasts. On the first onCreateView it
 * inflates and caches the root view, wires the click listeners, and registers a
 * MessageRemindChangedReceiver with this fragment as its listener. Later calls return the cached
 * view without registering again. onRemindChanged redraws the badges, onClick opens the matching
 * screen, and onDestroy unregisters the receiver. The game badge is also cleared in the static
 * MainService.latestRemind, which is state shared with the service.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmenia.snake.entities.MessageRemind;
import com.ixmenia.utils.ViewUtils;

public class FindFragment extends BaseFragment implements View.OnClickListener, MainService.MessageRemindListener {

    private MainService.MessageRemindChangedReceiver messageReceiver;

    private TextView circleBadge;
    private TextView gameBadge;

    private View rootView;
    private View myFriendView;
    private View gameView;
    private View newFriendView;
    private View blogsView;
    private TextView newFriendsBadge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Everything inside runs once per fragment instance, so the receiver is registered only
        // once even if the view is requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_find, container, false);
            myFriendView = rootView.findViewById(R.id.rl_my_friend);
            gameView = rootView.findViewById(R.id.rl_game);
            newFriendView = rootView.findViewById(R.id.rl_new_friend);
            blogsView = rootView.findViewById(R.id.rl_blogs);
            circleBadge = (TextView) rootView.findViewById(R.id.tv_circle_badge);
            gameBadge = (TextView) rootView.findViewById(R.id.tv_game_badge);
            newFriendsBadge = (TextView) rootView.findViewById(R.id.tv_new_friends_badgeNumber);
            myFriendView.setOnClickListener(this);
            gameView.setOnClickListener(this);
            newFriendView.setOnClickListener(this);
            blogsView.setOnClickListener(this);

            messageReceiver = new MainService.MessageRemindChangedReceiver(getActivity());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BROADCAST_MESSAGE_REMIND_CHANGED");
            getActivity().registerReceiver(messageReceiver, intentFilter);
            messageReceiver.setListener(this);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The receiver was registered with the activity, so it is unregistered there too. Clearing
        // the field makes a repeated call do nothing.
        if (messageReceiver != null) {
            getActivity().unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_my_friend) {
            startActivity(new Intent(getActivity(), FriendListActivity.class));
        } else if (v.getId() == R.id.rl_game) {
            Intent it = new Intent(getActivity(), WebBrowserActivity.class);
            it.putExtra("INTENT_EXTRA_URL", "http://m.runapp.example/hd/list");
            it.putExtra("INTENT_EXTRA_DEFAULT_TITLE", "活动");
            startActivity(it);
            // Clearing newGame in the shared remind object keeps a later redraw from that same
            // object from showing the badge again; the local badge is hidden at once.
            if (MainService.latestRemind != null) {
                MainService.latestRemind.newGame = 0;
            }
            gameBadge.setVisibility(View.GONE);
        } else if (v.getId() == R.id.rl_new_friend) {
            startActivity(new Intent(getActivity(), FriendRecommendListActivity.class));
        } else if (v.getId() == R.id.rl_blogs) {
            startActivity(new Intent(getActivity(), BlogListActivity.class));
        }
    }

    @Override
    public void onRemindChanged(MessageRemind remind) {
        ViewUtils.setBadgeNumber(newFriendsBadge, remind.friendRecommends);
        // The circle badge is hidden on every update whatever the remind holds. Only the game
        // badge depends on the data: it is shown when newGame is above zero.
        circleBadge.setVisibility(View.GONE);
        if(remind.newGame>0) {
            gameBadge.setVisibility(View.VISIBLE);
        }
        else {
            gameBadge.setVisibility(View.GONE);
        }
    }
}
