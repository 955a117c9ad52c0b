/*
 * Shows the user's friend list, loaded page by page from "/friend/list" into a pull-to-refresh
 * ListView. initView shows a wait dialog and starts the first TOP refresh itself, and only then
 * registers the activity as the refresh listener. onRefresh shares page, hasMore and
 * firstPageLoading with its async callback. TOP resets paging and replaces the adapter's rows,
 * while BOTTOM appends the next page and is skipped once the server reports no more. If a request
 * fails before any page has loaded, a NetworkError view is added once to the refresh layout's
 * parent, and its retry starts a new TOP refresh.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.FriendListResult;
import com.ixmenia.snake.ApiResult.FriendResult;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.widgets.NetworkError;

import java.util.List;

public class RequestPacketToFriendsActivity extends AppCompatActivityBase implements SwipyRefreshLayout.OnRefreshListener {

    private FriendListAdapter3 adapter;
    private ListView listView;
    private SwipyRefreshLayout refreshLayout;
    private Dialog loadingDialog;
    NetworkError networkError;
    /**
     * Stays true until the first successful response. onError shows the NetworkError view only
     * while it is set, so a failed later page never covers a list that already holds data.
     */
    private boolean firstPageLoading = true;
    private ViewGroup container;

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_request_packet_to_friends);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new FriendListAdapter3(this);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        // The NetworkError view is added to this parent, so it sits beside the refresh layout
        // instead of inside it.
        container = (ViewGroup) refreshLayout.getParent();
        listView.setAdapter(adapter);

        // The first request's onComplete dismisses this dialog. Later refreshes keep the same
        // reference and dismiss it only if it is still showing.
        loadingDialog = DialogUtils.showWaitDialog(this);
        onRefresh(SwipyRefreshLayoutDirection.TOP);

        refreshLayout.setOnRefreshListener(this);
    }

    /* load data on refresh */

    private int pageSize = 10;
    private int page = 0;
    private boolean hasMore = true;

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        // The server's last hasMore blocks further bottom loads. The spinner is switched off here
        // because the pull gesture has already turned it on.
        if (!hasMore && direction == SwipyRefreshLayoutDirection.BOTTOM) {
            refreshLayout.setRefreshing(false);
            return;
        }

        if (networkError != null) {
            networkError.setVisibility(View.GONE);
        }

        refreshLayout.setRefreshing(true);

        JsonObject params = new JsonObject();
        params.addProperty("countTotal", 0);
        params.addProperty("pageSize", pageSize);

        // TOP restarts paging at page 0 and assumes more pages exist until the server answers.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            page = 0;
            hasMore = true;
        }

        // Post-increment: the request carries the current page and the field already points at the
        // next one. For example, a TOP refresh sends page 0 and leaves page = 1. onError takes a
        // failed page back.
        params.addProperty("page", page++);

        ApiClient.get(this, "/friend/list", params, new ApiClient.DefaultCallback(this) {
            @Override
            public void onSuccess(ApiResponse response) {
                FriendListResult result = GsonFactory.createGson().fromJson(response.data, FriendListResult.class);
                hasMore = result.hasMore;
                List<FriendResult> friends = result.getFriends();
                if (friends.size() > 0) {
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                        adapter.addFriends(friends);
                    } else {
                        adapter.setFriends(friends);
                    }
                    adapter.notifyDataSetChanged();

                    // page was advanced before the request, so a value above 1 means a later page
                    // just arrived. For example, a BOTTOM load of page 1 leaves page = 2.
                    if (page > 1)
                        listView.smoothScrollByOffset(2);
                }
                firstPageLoading = false;
            }

            @Override
            public void onComplete(String error) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                refreshLayout.setRefreshing(false);
                super.onComplete(error);
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                // This undoes the post-increment, so the next BOTTOM request asks for the same
                // page again. For example, a failed page 2 had left page = 3, and it goes back to
                // 2.
                page--;

                if (firstPageLoading) {
                    // The view is created and wired only once. Later first-page failures only make
                    // it visible again.
                    if (networkError == null) {
                        networkError = new NetworkError(RequestPacketToFriendsActivity.this);
                        container.addView(networkError);
                        networkError.setOnRetryListener(new NetworkError.OnRetryListener() {
                            @Override
                            public void onRetry(NetworkError view) {
                                RequestPacketToFriendsActivity.this.onRefresh(SwipyRefreshLayoutDirection.TOP);
                            }
                        });
                    }
                    networkError.setVisibility(View.VISIBLE);
                }
            }
        });
    }

}
