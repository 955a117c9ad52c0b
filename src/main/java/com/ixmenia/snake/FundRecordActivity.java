/*
 * Shows a paged list of fund records from "/fund/record". A top pull reloads from the first page
 * and a bottom pull appends the next one. initView wires the list and posts the first refresh.
 * onRefresh sends the page request, and its callback fills the adapter, records hasMore, and shows
 * an empty or error view added beside the refresh layout. The fields page, hasMore and firstLoad
 * are shared between onRefresh and its callbacks, and a failed request steps page back so that the
 * same page is asked for again.
 */
package com.ixmenia.snake;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.FundRecordListResult;
import com.ixmenia.snake.ApiResult.FundRecordResult;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.widgets.NetworkError;
import com.ixmenia.widgets.NoResult;

import java.util.List;

public class FundRecordActivity extends AppCompatActivityBase implements SwipyRefreshLayout.OnRefreshListener {

    private FundRecordAdapter adapter;

    private SwipyRefreshLayout refreshLayout;

    private ListView listView;

    private ViewGroup container;

    /**
     * page is the index sent with the next request; pageSize rows are asked for each time.
     */
    private int pageSize = 10;
    private int page = 0;

    /**
     * Replaced by each successful response and reset to true by a top refresh; while it is false,
     * bottom pulls end without a request.
     */
    private boolean hasMore = true;
    /**
     * True until the first success; only failures before that show the error view.
     */
    private boolean firstLoad = true;

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fund_record);

        refreshLayout = (SwipyRefreshLayout)findViewById(R.id.swipeLayout);
        listView = (ListView)findViewById(R.id.listView);
        // The parent of the refresh layout; the empty and error views are added here.
        container = (ViewGroup)refreshLayout.getParent();

        adapter = new FundRecordAdapter(this);
        listView.setAdapter(adapter);

        // The first load is posted 200 ms later instead of being run inside initView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh(SwipyRefreshLayoutDirection.TOP);
            }
        }, 200);

        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Each view is built on first need and reused, and both are hidden at the start of every
     * request.
     */
    NetworkError errorView;
    NoResult emptyView;

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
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

        // Post-increment: page holds the next page to fetch, so it is 1 after a refresh and
        // greater than 1 only after appending. onError takes a failed page back.
        params.addProperty("page", page++);

        ApiClient.get(this, "/fund/record", params, new ApiClient.DefaultCallback(this) {
            @Override
            public void onSuccess(ApiResponse data) {
                FundRecordListResult result = GsonFactory.createGson().fromJson(data.data, FundRecordListResult.class);
                hasMore = result.hasMore;

                List<FundRecordResult> list = result.getRecords();
                if (list.size() > 0) {
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM)
                        adapter.addRecords(list);
                    else
                        adapter.setRecords(list);

                    adapter.notifyDataSetChanged();

                    // Example: a refresh leaves page at 1, so nothing scrolls; the first append
                    // leaves it at 2, and the list scrolls by two rows.
                    if (page > 1) {
                        listView.smoothScrollByOffset(2);
                    }
                } else {
                    // Only an empty top refresh shows the empty view, and the adapter is left as
                    // it was. An empty appended page changes nothing.
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        if (emptyView == null) {
                            emptyView = new NoResult(FundRecordActivity.this,"没有资金记录");
                            container.addView(emptyView);
                            emptyView.setOnRetryListener(new NoResult.OnRetryListener() {
                                @Override
                                public void onRetry(NoResult view) {
                                    // Retry reloads from the first page.
                                    onRefresh(SwipyRefreshLayoutDirection.TOP);
                                }
                            });
                        }

                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                firstLoad = false;
            }

            @Override
            public void onComplete(String errorMessage) {
                // Stops the spinner, then runs the default completion handling.
                refreshLayout.setRefreshing(false);
                super.onComplete(errorMessage);
            }

            @Override
            public void onError(String errorMessage) {
                super.onError(errorMessage);
                // Undoes the page++ from onRefresh, so the failed page is fetched again on the
                // next bottom pull.
                page--;

                if (firstLoad) {
                    if (errorView == null) {
                        errorView = new NetworkError(FundRecordActivity.this);
                        container.addView(errorView);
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

}
