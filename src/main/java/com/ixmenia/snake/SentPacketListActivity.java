/*
 * Loads the sent-packet list from /packet/sentList into SentPacketListAdapter one page at a time.
 * A pull from the top resets page and hasMore and replaces the rows; a pull from the bottom asks
 * for the next page and appends it. onRefresh and its callback share page, hasMore and firstLoad:
 * page moves forward before the request and back on error, and firstLoad decides whether a failure
 * shows the full-screen NetworkError view with a retry.
 */
package com.ixmenia.snake;

import android.app.Activity;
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
import com.ixmenia.snake.ApiResult.SentPacketDetailsResult;
import com.ixmenia.snake.ApiResult.SentPacketListResult;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.widgets.NetworkError;

import java.util.List;

/**
 * Paged list of the packets the user has sent. A tap opens the packet's details with its runners
 * and applicants; coming back from there reloads the first page.
 */
public class SentPacketListActivity extends AppCompatActivityBase implements
        AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener {
    private SwipyRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private SentPacketListAdapter adapter;
    /**
     * Rows asked for per request.
     */
    private int pageSize = 10;
    /**
     * Index of the next page to request; 0 is the first.
     */
    private int page = 0;
    /**
     * Copied from the last answer; false makes a bottom pull stop without a request.
     */
    private boolean hasMore = true;
    /**
     * True until one load succeeds; while it is true, errors show the NetworkError view.
     */
    private boolean firstLoad = true;
    /**
     * Parent of the refresh layout, where the NetworkError view is added.
     */
    private ViewGroup container;
    /**
     * Created on the first failed load and reused after that.
     */
    NetworkError networkError;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sent_packet_list);

        adapter = new SentPacketListAdapter(this);
        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        listView = (ListView) findViewById(R.id.listView);
        container = (ViewGroup) swipeRefreshLayout.getParent();
        listView.setAdapter(adapter);
        // The first load runs 500 ms after setup rather than at once, and goes through onRefresh
        // with TOP like a pull from the top.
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
        Intent intent = new Intent(this, SentPacketApplyersActivity.class);
        // id is the adapter's item id for the tapped row, passed on as PACKET_ID.
        intent.putExtra("PACKET_ID", id);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked: any RESULT_OK reloads from the first page.
        if (resultCode == Activity.RESULT_OK) {
            onRefresh(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        // With no more pages, a bottom pull only stops the spinner.
        if (!hasMore && direction == SwipyRefreshLayoutDirection.BOTTOM) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        if (networkError != null) {
            networkError.setVisibility(View.GONE);
        }
        swipeRefreshLayout.setRefreshing(true);
        JsonObject params = new JsonObject();
        params.addProperty("pageSize", pageSize);
        // A top pull restarts paging: page 0 is sent and page becomes 1.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            page = 0;
            hasMore = true;
        }
        // Post-increment sends the current page and stores the next; e.g. page 2 is requested and
        // page becomes 3.
        params.addProperty("page", page++);

        ApiClient.get(this, "/packet/sentList", params, new ApiClient.DefaultCallback(this) {
            @Override
            public void onSuccess(ApiResponse response) {
                SentPacketListResult listResult = GsonFactory.createGson().fromJson(response.data, SentPacketListResult.class);
                hasMore = listResult.hasMore;
                List<SentPacketDetailsResult> list = listResult.getList();
                // An empty page leaves the rows untouched, even on a top refresh.
                if (list.size() > 0) {
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                        adapter.addPackets(list);
                        listView.smoothScrollByOffset(2);
                    } else {
                        adapter.setPackets(list);
                    }
                    adapter.notifyDataSetChanged();
                }
                firstLoad = false;
            }

            @Override
            public void onComplete(String error) {
                // Stops the spinner; super dismisses the dialog, of which there is none here.
                swipeRefreshLayout.setRefreshing(false);
                super.onComplete(error);
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                // Undoes the post-increment so the next bottom pull asks for the same page again.
                page--;
                // After one success, failures only toast and the list stays as it is.
                if (firstLoad) {
                    if (networkError == null) {
                        networkError = new NetworkError(SentPacketListActivity.this);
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
