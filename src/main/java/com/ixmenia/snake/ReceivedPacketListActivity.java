/*
 * Lists the packets the user has received, a page at a time, in a swipe-refresh list. The first
 * load is posted 500 ms after initView as a top pull; top pulls restart at page 0 and replace the
 * rows, bottom pulls append the next page while the server reports more. The first successful load
 * clears the new-packet count in MainService.latestRemind and broadcasts the change, while
 * failures before any success show a retry view. Tapping a row opens its web details page when it
 * has a detailsUrl, otherwise the in-app details activity with the row id.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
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

public class ReceivedPacketListActivity extends AppCompatActivityBase implements AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener {
    /**
     * Created on the first failure that comes before any success, added to contentParent and
     * reused after that; hidden at the start of each load.
     */
    NetworkError                     errorView;

    private SentPacketAdapter        adapter;

    private SwipyRefreshLayout       swipeLayout;

    private ListView                 listView;

    private ViewGroup                contentParent;

    private View                     emptyView;

    private Button                   requestButton;

    private int                      pageSize  = 10;

    /**
     * Next page index to send; reset to 0 by top pulls.
     */
    private int                      page      = 0;

    private boolean                  hasMore   = true;

    /**
     * True until a page request succeeds; it limits the error view and the remind reset to that
     * first stretch.
     */
    private boolean                  firstLoad = true;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_received_packet_list);
        adapter = new SentPacketAdapter(this);

        swipeLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        listView = (ListView) findViewById(R.id.listView);
        contentParent = (ViewGroup) swipeLayout.getParent();
        requestButton = (Button) findViewById(R.id.btn_request_packet);
        emptyView = findViewById(R.id.view_empty_result);
        // Finishes this list after opening the request screen, so Back from there does not return
        // here.
        requestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ReceivedPacketListActivity.this, RequestPacketActivity.class));
                finish();
            }
        });
        listView.setAdapter(adapter);
        // The first load runs 500 ms later as a top pull, through a Handler on the thread that ran
        // initView.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                loadPage(SwipyRefreshLayoutDirection.TOP);
            }
        }, 500);
        listView.setOnItemClickListener(this);
        swipeLayout.setOnRefreshListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // There is no header here, so the tap position indexes the adapter directly.
        ReceivedPacketDetailsResult result = (ReceivedPacketDetailsResult) adapter.getItem(position);
        // A non-blank detailsUrl wins; a null item or blank url falls back to the details
        // activity, which gets the adapter's row id as PACKET_ID.
        if (result != null && !StringUtils.isBlank(result.detailsUrl)) {
            Intent intent = new Intent(this, WebBrowserActivity.class);
            intent.putExtra("INTENT_EXTRA_URL", result.detailsUrl);
            intent.putExtra("INTENT_EXTRA_DEFAULT_TITLE", "红包详情");
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, ReceivedPacketDetailsActivity.class);
            intent.putExtra("PACKET_ID", id);
            startActivity(intent);
        }

    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        loadPage(direction);
    }

    private void loadPage(final SwipyRefreshLayoutDirection direction) {
        // Goes ahead for any top pull, and for a bottom pull only while hasMore is true.
        if (hasMore || direction != SwipyRefreshLayoutDirection.BOTTOM) {
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            swipeLayout.setRefreshing(true);
            JsonObject params = new JsonObject();
            params.addProperty("pageSize", pageSize);
            // A top pull restarts paging and forgets an earlier end of data, so it sends page 0.
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                page = 0;
                hasMore = true;
            }
            // The post-increment sends the current index; onError takes it back, so a failed page is
            // asked for again.
            params.addProperty("page", page++);

            ApiClient.get(this, "/packet/receivedList", params, new ApiClient.DefaultCallback(this) {
                @Override
                public void onSuccess(ApiResponse response) {
                    Gson gson = GsonFactory.createGson();
                    ReceivedPacketListResult result = gson.fromJson(response.data, ReceivedPacketListResult.class);
                    hasMore = result.hasMore;
                    List<ReceivedPacketDetailsResult> packets = result.getList();
                    if (packets.size() > 0) {
                        // Bottom pages are appended and a top pull replaces the rows; an empty
                        // page leaves the adapter unchanged.
                        if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                            adapter.addPackets(packets);
                        }
                        else {
                            adapter.setPackets(packets);
                        }
                        adapter.notifyDataSetChanged();
                        // After the top load page is 1; the next bottom pull sends 1, page becomes
                        // 2, and the list scrolls by two rows toward the new ones.
                        if (page > 1) {
                            listView.smoothScrollByOffset(2);
                        }
                    }
                    // The empty view is attached to the list only after a successful response.
                    listView.setEmptyView(emptyView);
                    // Only the first successful load clears the new-packet count and sends the
                    // broadcast.
                    if (firstLoad && MainService.latestRemind != null) {
                        MainService.latestRemind.newPackets = 0;
                        sendBroadcast(new Intent("BROADCAST_MESSAGE_REMIND_CHANGED"));
                    }
                    firstLoad = false;
                }

                @Override
                public void onComplete(String result) {
                    swipeLayout.setRefreshing(false);
                    super.onComplete(result);
                }

                @Override
                public void onError(String message) {
                    super.onError(message);
                    // Undoes the post-increment so the same page is asked for again.
                    page--;
                    // Once any load has succeeded, failures show no error view.
                    if (firstLoad) {
                        if (errorView == null) {
                            errorView = new NetworkError(ReceivedPacketListActivity.this);
                            contentParent.addView(errorView);
                            errorView.setOnRetryListener(new NetworkError.OnRetryListener() {
                                @Override
                                public void onRetry(NetworkError err) {
                                    loadPage(SwipyRefreshLayoutDirection.TOP);
                                }
                            });
                        }
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        else {
            swipeLayout.setRefreshing(false);
        }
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
