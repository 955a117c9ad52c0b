/*
 * Lists packet requests page by page from "/packet/requests": a top pull reloads page 0 and a
 * bottom pull appends the next page. The first load runs 500 ms after initView. A row opens the
 * friend's details, and the packet button opens CreatePacketActivity for type 1 addressed to that
 * user. A return from either triggers a fresh top load. The first successful load clears the
 * packet-request reminder count and broadcasts the change.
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
import com.ixmenia.snake.ApiResult.PacketRequestListResult;
import com.ixmenia.snake.ApiResult.PacketRequestResult;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.widgets.NetworkError;
import com.ixmenia.widgets.NoResult;

import java.util.List;

public class PacketRequestListActivity extends AppCompatActivityBase implements AdapterView.OnItemClickListener,
        SwipyRefreshLayout.OnRefreshListener, PacketRequestAdapter.OnPacketClickListener {

    private SwipyRefreshLayout refreshLayout;
    private ListView listView;
    private PacketRequestAdapter packetRequestAdapter;
    private ViewGroup containerView;
    /**
     * This is the page size sent with every request; the server decides hasMore.
     */
    private int pageSize = 10;
    private int page = 0;
    /**
     * Set from each response, and a bottom pull does nothing while it is false. A top pull sets it
     * back to true.
     */
    private boolean hasMore = true;
    /**
     * While true, a failure shows the network error view. The first success clears the reminder
     * count, then sets this to false.
     */
    private boolean firstLoad = true;
    NetworkError networkErrorView;
    NoResult noResultView;

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected int getPrimaryColorRes() {
        return R.color.packet_toolbar;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_packet_request_list);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        listView = (ListView) findViewById(R.id.listView);
        // Error and empty views are added to this parent, next to the refresh layout.
        containerView = (ViewGroup) refreshLayout.getParent();
        packetRequestAdapter = new PacketRequestAdapter(this);
        packetRequestAdapter.setOnPacketClickListener(this);
        listView.setAdapter(packetRequestAdapter);

        // The first load goes through onRefresh(TOP), so it follows the same page and placeholder
        // rules as a manual pull.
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
        Intent intent = new Intent(this, FriendDetailsActivity.class);
        // The row id that the adapter reports is passed as the user id.
        intent.putExtra("USER_ID", id);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (!hasMore && direction == SwipyRefreshLayoutDirection.BOTTOM) {
            refreshLayout.setRefreshing(false);
            return;
        }
        // Placeholders from an earlier outcome are hidden before each request, and shown again
        // only when the new result calls for them.
        if (networkErrorView != null) {
            networkErrorView.setVisibility(View.GONE);
        }
        if (noResultView != null) {
            noResultView.setVisibility(View.GONE);
        }
        refreshLayout.setRefreshing(true);
        JsonObject param = new JsonObject();
        param.addProperty("pageSize", pageSize);
        // page is post-incremented, so it always holds the next page to fetch. Example: TOP sends
        // page 0 and leaves 1, then BOTTOM sends 1 and leaves 2; onError takes a failed page back.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            page = 0;
            hasMore = true;
        }
        param.addProperty("page", page++);
        ApiClient.get(this, "/packet/requests", param, new ApiClient.DefaultCallback(this) {
            @Override
            public void onSuccess(ApiResponse response) {
                PacketRequestListResult result = GsonFactory.createGson().fromJson(response.data, PacketRequestListResult.class);
                hasMore = result.hasMore;
                List<PacketRequestResult> requestResults = result.getRequests();
                // A bottom load appends its rows; a top load replaces the list.
                if (requestResults.size() > 0) {
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                        packetRequestAdapter.addPacketRequests(requestResults);
                    } else {
                        packetRequestAdapter.setPacketRequests(requestResults);
                    }
                    packetRequestAdapter.notifyDataSetChanged();
                    // page is already incremented here, so values above 1 mean a later page was
                    // loaded. Example: a bottom load of page 1 leaves 2 and scrolls by 2.
                    if (page > 1) {
                        listView.smoothScrollByOffset(2);
                    }
                } else if (direction == SwipyRefreshLayoutDirection.TOP) {
                    // An empty top refresh clears the rows that an earlier load left.
                    packetRequestAdapter.setPacketRequests(requestResults);
                    packetRequestAdapter.notifyDataSetChanged();
                    // The empty view is created once and reused. Its retry reloads from the top.
                    if (noResultView == null) {
                        noResultView = new NoResult(PacketRequestListActivity.this, "没有红包请求");
                        containerView.addView(noResultView);
                        noResultView.setOnRetryListener(new NoResult.OnRetryListener() {
                            @Override
                            public void onRetry(NoResult nr) {
                                onRefresh(SwipyRefreshLayoutDirection.TOP);
                            }
                        });
                    }
                    noResultView.setVisibility(View.VISIBLE);
                }
                // This runs only on the first success, so later pulls do not reset the reminder
                // again.
                if (firstLoad && MainService.latestRemind != null) {
                    MainService.latestRemind.packetRequests = 0;
                    sendBroadcast(new Intent("BROADCAST_MESSAGE_REMIND_CHANGED"));
                }
                firstLoad = false;
            }

            @Override
            public void onComplete(String e) {
                // This stops the spinner once the request finishes, whether it succeeded or
                // failed.
                refreshLayout.setRefreshing(false);
                super.onComplete(e);
            }

            @Override
            public void onError(String e) {
                super.onError(e);
                // Puts back the page taken by this failed request, so the next pull asks for the
                // same page.
                page--;
                // After the first load has succeeded, a failure shows no error view and the list
                // stays as it is.
                if (firstLoad) {
                    if (networkErrorView == null) {
                        networkErrorView = new NetworkError(PacketRequestListActivity.this);
                        containerView.addView(networkErrorView);
                        networkErrorView.setOnRetryListener(new NetworkError.OnRetryListener() {
                            @Override
                            public void onRetry(NetworkError ne) {
                                onRefresh(SwipyRefreshLayoutDirection.TOP);
                            }
                        });
                    }
                    networkErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onPacketClick(PacketRequestResult requestResult) {
        Intent intent = new Intent(this, CreatePacketActivity.class);
        intent.putExtra("packetType", 1);
        intent.putExtra("toUserId", requestResult.userId);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This reloads from the top after any return, whatever its result code, so a paid request
        // drops out of the list.
        onRefresh(SwipyRefreshLayoutDirection.TOP);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
