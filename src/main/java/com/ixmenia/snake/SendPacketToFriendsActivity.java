/*
 * Lists the user's friends page by page so a packet can be sent to them, with the packet id handed
 * to the list adapter. A top pull restarts from page 0 and replaces the rows, while a bottom pull
 * appends the next page until the server reports no more. The page counter and the hasMore and
 * firstLoad flags are shared between the pull handler and its request callbacks. Back press
 * returns RESULT_OK when the adapter reports that a packet was sent.
 */
package com.ixmenia.snake;

import android.app.Activity;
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

public class SendPacketToFriendsActivity extends AppCompatActivityBase implements SwipyRefreshLayout.OnRefreshListener {

    NetworkError errorView;
    private ListView listView;
    private Dialog loadingDialog;
    private SwipyRefreshLayout refreshLayout;

    private FriendListAdapter friendsAdapter;
    /**
     * Rows asked for per call; page is the index of the next page to request, starting at 0.
     */
    private int pageSize = 10;
    private int page = 0;
    private boolean hasMore = true;
    /**
     * While true, a failed request also shows the full-screen error view with a retry.
     */
    private boolean firstLoad = true;
    private long packetId;
    private ViewGroup container;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_send_packet_to_friends);

        packetId = getIntent().getLongExtra("PACKET_ID", 0L);
        listView = (ListView) findViewById(R.id.listView);

        friendsAdapter = new FriendListAdapter(this, packetId);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        // The error view is later added to this parent, alongside the refresh layout.
        container = (ViewGroup) refreshLayout.getParent();

        listView.setAdapter(friendsAdapter);
        // Shown for the first load only; onComplete dismisses it, and later completions find it
        // already hidden.
        loadingDialog = DialogUtils.showWaitDialog(this);
        onRefresh(SwipyRefreshLayoutDirection.TOP);

        // The first load is started by calling onRefresh directly, so it does not depend on this
        // listener.
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        // Once the server has reported no more pages, a bottom pull only stops the spinner; a top
        // pull always goes ahead because it resets the paging.
        if (!hasMore && direction == SwipyRefreshLayoutDirection.BOTTOM) {
            refreshLayout.setRefreshing(false);
        } else {
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            refreshLayout.setRefreshing(true);
            JsonObject params = new JsonObject();
            params.addProperty("countTotal", 0);
            params.addProperty("pageSize", pageSize);
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                page = 0;
                hasMore = true;
            }
            // page advances when the request is sent; onError takes a failed page back.
            params.addProperty("page", page++);
            ApiClient.get(this, "/friend/list", params, new ApiClient.DefaultCallback(this) {
                @Override
                public void onSuccess(ApiResponse response) {
                    FriendListResult result = GsonFactory.createGson().fromJson(response.data, FriendListResult.class);
                    hasMore = result.hasMore;
                    List<FriendResult> friends = result.getFriends();
                    if (friends.size() > 0) {
                        if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                            friendsAdapter.addFriends(friends);
                        } else {
                            friendsAdapter.setFriends(friends);
                        }
                        friendsAdapter.notifyDataSetChanged();
                        // page was advanced when the request was sent, so it is 1 after the first
                        // page and 2 after the second; only the later pages scroll the list by two
                        // positions.
                        if (page > 1) {
                            listView.smoothScrollByOffset(2);
                        }
                    }
                    firstLoad = false;
                }

                @Override
                public void onComplete(String result) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    refreshLayout.setRefreshing(false);
                    super.onComplete(result);
                }

                @Override
                public void onError(String message) {
                    super.onError(message);
                    // Undoes the increment made when sending: a failed request for page 2 moved
                    // page to 3, and this puts it back to 2 so the next bottom pull asks for page
                    // 2 again.
                    page--;
                    if (firstLoad) {
                        if (errorView == null) {
                            errorView = new NetworkError(SendPacketToFriendsActivity.this);
                            container.addView(errorView);
                            errorView.setOnRetryListener(new NetworkError.OnRetryListener() {
                                @Override
                                public void onRetry(NetworkError networkError) {
                                    // Retry restarts from the first page.
                                    onRefresh(SwipyRefreshLayoutDirection.TOP);
                                }
                            });
                        }
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The adapter tracks whether a send succeeded; the calling screen turns this result into
        // its own sent flag.
        if (friendsAdapter.isPacketSent()) {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }
}
