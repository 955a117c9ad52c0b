/*
 * Shows the viewer's friends in a paged list with pull-to-refresh at both ends: a top pull reloads
 * the first page, and a bottom pull fetches the next page while the server reports more. onRefresh
 * is the single loading path. It is called by the delayed first load, the swipe layout, the error
 * view's retry and onActivityResult, and it shares page, hasMore and firstLoad across those calls.
 * Tapping a row opens FriendDetailsActivity, and the add menu item or the empty view opens
 * AddFriendActivity; their results either remove a row or trigger a reload.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.FriendListResult;
import com.ixmenia.snake.ApiResult.FriendResult;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.widgets.NetworkError;
import com.ixmenia.widgets.NoResult;

import java.util.List;

public class FriendListActivity extends AppCompatActivityBase
		implements AdapterView.OnItemClickListener,
        SwipyRefreshLayout.OnRefreshListener {
	NetworkError networkError;
	NoResult noResult;
	private FriendListAdapter2 adapter;
	private SwipyRefreshLayout refreshLayout;
	private ListView listView;
    private ViewGroup container;
    /**
     * page is the next page number to send; hasMore, copied from the last response, gates bottom
     * pulls.
     */
    private int pageSize = 10;
    private int page = 0;
    private boolean hasMore=true;
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_friend_list);
		adapter = new FriendListAdapter2(FriendListActivity.this);

		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
		listView = (ListView) findViewById(R.id.listView);
        container = (ViewGroup)refreshLayout.getParent();
		listView.setAdapter(adapter);
        // The first load runs 500 ms later as a top refresh, so it resets paging and shows the
        // spinner like a manual pull.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                onRefresh(SwipyRefreshLayoutDirection.TOP);
            }
        }, 500);
		listView.setOnItemClickListener(this);
		refreshLayout.setOnRefreshListener(this);
	}
    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_friend_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.action_add) {
			openAddFriend();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    private void openAddFriend() {
        Intent intent = new Intent(this, AddFriendActivity.class);
        // Request code 1 is what onActivityResult checks before reloading on a 98 result.
        startActivityForResult(intent, 1);
    }

    private void openFriendDetails(long userId) {
		Intent intent = new Intent(this, FriendDetailsActivity.class);
		intent.putExtra("USER_ID", userId);
		// A 98 returned under code 2 does not trigger a reload, since that branch checks request
		// code 1; a 99 removes the row whatever the code.
		this.startActivityForResult(intent, 2);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id supplied by the adapter is passed on as the user id.
		openFriendDetails(id);
	}

    /**
     * Stays true until the first successful load; the error view appears only while it is true, so
     * later failed pulls keep the list already shown.
     */
    private boolean firstLoad = true;
    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction)
    {
        // A top pull always loads; a bottom pull with no more pages only stops the spinner.
        if(hasMore || direction!=SwipyRefreshLayoutDirection.BOTTOM)
        {
            if(networkError!=null)
            {
                networkError.setVisibility(View.GONE);
            }
            if(noResult!=null)
            {
                noResult.setVisibility(View.GONE);
            }
            refreshLayout.setRefreshing(true);
            JsonObject params = new JsonObject();
            params.addProperty("countTotal", 0);
            params.addProperty("pageSize", pageSize);
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                // Reset before page is read below, so a top pull always requests page 0.
                page = 0;
                hasMore=true;
            }

            // Sends the current page and then advances it. A top pull sends 0 and leaves page at
            // 1, so the next bottom pull sends 1. A failed request steps it back in onError, so
            // the next pull asks for the same page again.
            params.addProperty("page", page++);
            ApiClient.get(this, "/friend/list", params, new ApiClient.DefaultCallback(this) {
                @Override
                public void onSuccess(ApiResponse response) {
                    FriendListResult result = GsonFactory.createGson().fromJson(response.data, FriendListResult.class);
                    // Stored before the list is inspected, so the next bottom pull already knows
                    // whether to proceed.
                    hasMore=result.hasMore;
                    List<FriendResult> list = result.getFriends();
                    // An empty bottom page leaves the list as it is. An empty top load clears it
                    // and shows the no-friends view.
                    if (list.size() > 0) {
                        if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                            adapter.addFriends(list);
                        } else {
                            adapter.setFriends(list);
                        }
                        adapter.notifyDataSetChanged();
                        // page was already advanced, so page > 1 means a later page: sending page
                        // 1 leaves page at 2 and nudges the list to reveal the new rows, while a
                        // top load leaves page at 1 and does not scroll.
                        if (page > 1)
                            listView.smoothScrollByOffset(2);
                    } else if(direction==SwipyRefreshLayoutDirection.TOP){
                        adapter.setFriends(list);
                        adapter.notifyDataSetChanged();
                        showNoFriendsView();
                    }
                    firstLoad = false;
                }

                @Override
                public void onComplete(String message) {
                    // Stops the spinner for this request before the default handling runs.
                    refreshLayout.setRefreshing(false);
                    super.onComplete(message);
                }

                @Override
                public void onError(String message) {
                    super.onError(message);
                    page--;
                    // After the first successful load, failures show only the default error
                    // handling and leave the list in place.
                    if (firstLoad) {
                        if (networkError == null) {
                            networkError = new NetworkError(FriendListActivity.this);
                            container.addView(networkError);
                            networkError.setOnRetryListener(new NetworkError.OnRetryListener() {
                                @Override
                                public void onRetry(NetworkError view) {
                                    FriendListActivity.this.onRefresh(SwipyRefreshLayoutDirection.TOP);
                                }
                            });
                        }
                        networkError.setVisibility(View.VISIBLE);
                    }
                }
            });
        }else {
            refreshLayout.setRefreshing(false);
        }

    }

    /**
     * The empty view is created once and reused; tapping it opens the add-friend screen.
     */
    private void showNoFriendsView()
    {
        if (noResult == null) {
            noResult = new NoResult(this,"暂时没有好友，点击这里添加好友");
            container.addView(noResult);
            noResult.setOnRetryListener(new NoResult.OnRetryListener() {
                @Override
                public void onRetry(NoResult view) {
                    openAddFriend();
                }
            });
        }
        noResult.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 99: friend removed in details; 98: friend added
        if(resultCode==99){
            if(data!=null && data.hasExtra("friendId")){
                long friendId=data.getLongExtra("friendId",0);
                adapter.removeFriend(friendId);
                if(adapter.getFriends().size()==0){
                    showNoFriendsView();
                }
            }
        }else if(requestCode == 1)
        {
            // A friend added through the add screen reloads the list from page 0.
            if(resultCode == 98)
            {
                onRefresh(SwipyRefreshLayoutDirection.TOP);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
