/*
 * Shows a paged list of packets fetched from "/packet/validPackets". A pull from the top reloads
 * from page 0, and a pull from the bottom appends the next page. The fields page, hasMore and
 * firstLoad are shared between onRefresh and its callbacks: a request moves page forward, a
 * success updates hasMore, and a failure moves page back. If nothing has loaded successfully yet,
 * a failure shows a NetworkError view whose retry runs a top refresh again. Tapping a row opens
 * the row's detailsUrl in a web page, or opens a details screen when there is no URL.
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
import com.ixmenia.snake.ApiResult.ReceivedPacketDetailsResult;
import com.ixmenia.snake.ApiResult.ReceivedPacketListResult;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.widgets.NetworkError;

import java.util.List;

/**
 * 可跑的红包列表activity
 */
public class CanRunPacketListActivity extends AppCompatActivityBase implements
        AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener {
    private SwipyRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private SentPacketAdapter adapter;
    /**
     * Sent as "pageSize" with every request.
     */
    private int pageSize = 10;
    /**
     * Index of the next page to request. A top refresh sets it to 0, each request adds one, and
     * onError takes one away.
     */
    private int page = 0;
    /**
     * Taken from the latest successful response. While it is false, bottom pulls end without a
     * request; a top refresh sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Stays true until the first successful response, even an empty one. Only while it is true
     * does a failed request show the error view.
     */
    private boolean firstLoad = true;
    /**
     * The parent of the refresh layout, so the error view can be added next to the list instead of
     * inside it.
     */
    private ViewGroup container;
    /**
     * Created on the first failure during the first load, then reused and only shown or hidden
     * after that.
     */
    NetworkError networkError;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_can_run_packet_list);

        adapter = new SentPacketAdapter(this);
        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        listView = (ListView) findViewById(R.id.listView);
        container = (ViewGroup) swipeRefreshLayout.getParent();
        listView.setAdapter(adapter);
        // The first load runs as a top refresh 500 ms after initView, so it resets paging and
        // takes the same path as a pull-down.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh(SwipyRefreshLayoutDirection.TOP);
            }
        }, 500);
        listView.setOnItemClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ReceivedPacketDetailsResult item = (ReceivedPacketDetailsResult) adapter.getItem(position);

        // 没有详情链接时打开红包详情页
        if (item == null || StringUtils.isEmpty(item.detailsUrl)) {
            Intent intent = new Intent(this, ReceivedPacketDetailsActivity.class);
            // Passes the adapter's row id, not a field of the item, as the packet id.
            intent.putExtra("PACKET_ID", id);
            startActivity(intent);
        } else {
            // 通过web打开
            Intent intent = new Intent(this, WebBrowserActivity.class);
            intent.putExtra("INTENT_EXTRA_URL", item.detailsUrl);
            intent.putExtra("INTENT_EXTRA_DEFAULT_TITLE", "红包详情");
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        // A bottom pull past the last page only stops the spinner, so no request is sent for a
        // page that is known to be empty.
        if (!hasMore && direction == SwipyRefreshLayoutDirection.BOTTOM) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Hides any earlier error view before the new request, so it is not shown during a retry.
        if (networkError != null) {
            networkError.setVisibility(View.GONE);
        }

        // Set explicitly because onRefresh is also called from the delayed first load and from the
        // retry listener, not only from a swipe.
        swipeRefreshLayout.setRefreshing(true);
        JsonObject params = new JsonObject();
        params.addProperty("pageSize", pageSize);

        if (direction == SwipyRefreshLayoutDirection.TOP) {
            page = 0;
            hasMore = true;
        }

        // The current page is sent and then incremented. The first request asks for page 0 and the
        // next bottom pull asks for page 1; onError takes a failed page back.
        params.addProperty("page", page++);

        ApiClient.get(this, "/packet/validPackets", params,
                new ApiClient.DefaultCallback(this) {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        ReceivedPacketListResult listResult = GsonFactory.createGson().fromJson(
                                response.data, ReceivedPacketListResult.class);
                        // hasMore is updated even when the returned list is empty.
                        hasMore = listResult.hasMore;
                        List<ReceivedPacketDetailsResult> list = listResult.getList();
                        // An empty page leaves the current rows unchanged for both directions.
                        if (list.size() > 0) {
                            if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                                adapter.addPackets(list);
                            } else {
                                adapter.setPackets(list);
                            }
                            adapter.notifyDataSetChanged();

                            // 如果底部
                            if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                                // After rows are appended, the list scrolls forward by two items
                                // so the new rows come into view.
                                listView.smoothScrollByOffset(2);
                            }
                        }

                        firstLoad = false;
                    }

                    @Override
                    public void onComplete(String error) {
                        // Stops the spinner before the default completion handling of
                        // DefaultCallback runs.
                        swipeRefreshLayout.setRefreshing(false);
                        super.onComplete(error);
                    }

                    @Override
                    public void onError(String error) {
                        super.onError(error);
                        // Undoes the increment made in onRefresh, so the next pull asks for the
                        // same page again. For example, a bottom pull that sent page 1 leaves page
                        // at 2, and this sets it back to 1.
                        page--;
                        if (firstLoad) {
                            // The error view is created and added to the container only once. Its
                            // retry listener starts a top refresh, which hides the view again.
                            if (networkError == null) {
                                networkError = new NetworkError(CanRunPacketListActivity.this);
                                container.addView(networkError);
                                networkError.setOnRetryListener(new NetworkError.OnRetryListener() {
                                    @Override
                                    public void onRetry(NetworkError networkError) {
                                        onRefresh(SwipyRefreshLayoutDirection.TOP);
                                    }
                                });
                            }
                            networkError.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected int getPrimaryColorRes() {
        return R.color.packet_toolbar;
    }
}
