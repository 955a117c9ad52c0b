/*
 * Shows a paged list of recommended friends from "/friend/recommendation". A top pull reloads from
 * the first page and a bottom pull appends the next one. initView sets up the list and posts the
 * first top refresh. onRefresh builds the page request, and its callback fills the adapter,
 * records hasMore, and shows an error or empty view in the refresh layout's parent. The fields
 * page, hasMore and firstLoad are shared between onRefresh and its callbacks, so each response
 * sets the state that the next pull reads. Tapping a row opens the friend's details for a result,
 * and a 98 or 99 result code updates that row's flag in place.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.FriendRecommendListResult;
import com.ixmenia.snake.ApiResult.FriendRecommendResult;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.widgets.NetworkError;
import com.ixmenia.widgets.NoResult;

import java.util.List;

public class FriendRecommendListActivity extends AppCompatActivityBase implements AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener {
    private FriendRecommendAdapter adapter;
    private SwipyRefreshLayout refreshLayout;
    private ListView listView;
    private ViewGroup container;
    /**
     * Each request asks for pageSize rows; page is the index sent with the next request, starting
     * from 0.
     */
    private int pageSize = 10;
    private int page = 0;
    /**
     * Replaced by each successful response and reset to true by a top refresh; while it is false,
     * bottom pulls stop at once without a request.
     */
    private boolean hasMore = true;
    /**
     * Stays true until the first successful response, so every failure before that shows the error
     * view and no failure after it does.
     */
    private boolean firstLoad = true;

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_friend_recommend_list);

        adapter = new FriendRecommendAdapter(this);

        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        listView = (ListView) findViewById(R.id.listView);
        // The error and empty views are added to this parent as siblings of the refresh layout,
        // not to the list.
        container = (ViewGroup) refreshLayout.getParent();

        listView.setAdapter(adapter);

        // The first load is posted with a 500 ms delay, so it runs after initView returns rather
        // than inside it.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's row id is passed on as the user id for the details screen.
        openDetail(id);
    }

    private void openDetail(long id) {
        Intent intent = new Intent(this, FriendDetailsActivity.class);
        intent.putExtra("USER_ID", id);
        // Request code 2 is not checked in onActivityResult; only the result code and the friendId
        // extra decide whether a row changes.
        startActivityForResult(intent, 2);
    }

    /**
     * Both views are created lazily on first need and then reused; onRefresh hides both before
     * each request.
     */
    NetworkError errorView;
    NoResult emptyView;

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        // A bottom pull with no more pages only stops the spinner and sends no request.
        if (!hasMore && direction == SwipyRefreshLayoutDirection.BOTTOM) {
            refreshLayout.setRefreshing(false);
            return;
        }

        if (errorView != null) errorView.setVisibility(View.GONE);
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);

        JsonObject params = new JsonObject();
        params.addProperty("pageSize", pageSize);

        if (direction == SwipyRefreshLayoutDirection.TOP) {
            page = 0;
            hasMore = true;
        }

        // Post-increment: page always holds the next page to fetch. After a refresh it is 1, so
        // page > 1 below means an appended page. A failed request steps it back in onError.
        params.addProperty("page", page++);

        ApiClient.get(this, "/friend/recommendation", params, new ApiClient.DefaultCallback(this) {
            @Override
            public void onSuccess(ApiResponse data) {
                FriendRecommendListResult result = GsonFactory.createGson().fromJson(data.data, FriendRecommendListResult.class);
                hasMore = result.hasMore;

                List<FriendRecommendResult> list = result.getFriends();
                if (list.size() > 0) {
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM)
                        adapter.addFriends(list);
                    else
                        adapter.setFriends(list);
                    adapter.notifyDataSetChanged();

                    // Example: after a refresh page is 1, so nothing scrolls; after the first
                    // append page is 2, and the list scrolls by two rows.
                    if (page > 1) {
                        listView.smoothScrollByOffset(2);
                    }
                } else {
                    // An empty top refresh clears the list and shows the empty view. An empty
                    // appended page changes nothing.
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        adapter.setFriends(list);
                        adapter.notifyDataSetChanged();
                        showEmpty();
                    }
                }

                // On the first successful load only, the shared remind count for friend
                // recommendations is reset to 0 and a broadcast announces the change; this is
                // skipped when MainService has no latestRemind.
                if (firstLoad) {
                    if (MainService.latestRemind != null) {
                        MainService.latestRemind.friendRecommends = 0;

                        Intent intent = new Intent("BROADCAST_MESSAGE_REMIND_CHANGED");
                        sendBroadcast(intent);
                    }
                }
                firstLoad = false;
            }

            @Override
            public void onComplete(String errorMessage) {
                // Stops the spinner before the default completion handling runs.
                refreshLayout.setRefreshing(false);
                super.onComplete(errorMessage);
            }

            @Override
            public void onError(String errorMessage) {
                super.onError(errorMessage);
                // Undoes the page++ from onRefresh, so the next bottom pull asks for the same page
                // again.
                page--;

                if (firstLoad) {
                    if (errorView == null) {
                        errorView = new NetworkError(FriendRecommendListActivity.this);
                        container.addView(errorView);
                        // Retry reloads from the first page.
                        errorView.setOnRetryListener(new NetworkError.OnRetryListener() {
                            @Override
                            public void onRetry(NetworkError error) {
                                onRefresh(SwipyRefreshLayoutDirection.TOP);
                            }
                        });
                    }
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Creates the empty view once, with its message and a retry that reloads from the top, and
     * then shows it.
     */
    private void showEmpty() {
        if (emptyView == null) {
            emptyView = new NoResult(this,"没有新的朋友");
            container.addView(emptyView);
            emptyView.setOnRetryListener(new NoResult.OnRetryListener() {
                @Override
                public void onRetry(NoResult view) {
                    onRefresh(SwipyRefreshLayoutDirection.TOP);
                }
            });
        }

        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from the details screen: 98 sets the matching row's flag to 1 and 99
        // sets it to 0. Other codes, a null intent or a missing friendId leave the list as it is.
        if ((resultCode == 98 || resultCode == 99) && data != null && data.hasExtra("friendId")) {
            long friendId = data.getLongExtra("friendId", 0);
            // A friend not found in the adapter gives null, and nothing changes.
            FriendRecommendResult friend = adapter.getFriendById(friendId);
            if (friend != null) {
                friend.flag = resultCode == 98 ? 1 : 0;
                adapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
