/*
 * Lists the red packets tied to one recorded run, loaded page by page from "/run/packets" into a
 * ListView under a header. The header shows the run's packet amount and packet count. initView
 * reads the run id from the ROUTE_ID extra and looks the route up in the local database. Without a
 * stored route, onRefresh returns at once and nothing loads. The first TOP refresh is posted with
 * a delay; after that, pull gestures call onRefresh, which shares page, hasMore and
 * firstPageLoading with its async callback. Tapping a packet opens its details URL in the in-app
 * browser, or the received-packet screen by id when no URL is set.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.RunPacketDetailsResult;
import com.ixmenia.snake.ApiResult.RunPacketListResult;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.SportsRouteDao;
import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.widgets.NetworkError;

import java.util.List;

/**
 * 跑步成功领取红包后，返回的红包列表。
 */
public class RunPacketListActivity extends AppCompatActivityBase implements AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener {

    private TextView packetCountView;
    private TextView amountView;

    private RunPacketAdapter adapter;
    private SwipyRefreshLayout refreshLayout;
    private ListView listView;
    private ViewGroup container;

    private SportsRouteDao routeDao;
    private SportsRoute route;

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
        setContentView(R.layout.activity_run_packet_list);

        View header = LayoutInflater.from(this).inflate(R.layout.activity_run_packet_list_top, null);
        packetCountView = (TextView) header.findViewById(R.id.tv_packet_count);
        amountView = (TextView) header.findViewById(R.id.tv_amount);

        adapter = new RunPacketAdapter(this);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        listView = (ListView) findViewById(R.id.listView);
        container = (ViewGroup) refreshLayout.getParent();

        routeDao = AppDatabaseHelper.getInstance(this).getSportsRouteDao();

        // The default is 0 when the extra is missing, and only positive ids are looked up.
        long runId = getIntent().getLongExtra("ROUTE_ID", 0l);
        if (runId > 0) {
            route = routeDao.getRouteById(runId);
            // The header fields are filled only when the route exists; otherwise they keep their
            // layout text.
            if (route != null) {
                amountView.setText("￥" + StringUtils.formatDecimal(route.packetAmount, 2));
                packetCountView.setText(String.valueOf(route.packetCount));
            }
        }

        // The header is added before setAdapter and takes list position 0, so every packet row
        // sits one position after its adapter index.
        listView.addHeaderView(header);
        listView.setAdapter(adapter);

        // The first load runs 200 ms after initView returns, and by then the refresh listener
        // registered below is already in place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RunPacketListActivity.this.onRefresh(SwipyRefreshLayoutDirection.TOP);
            }
        }, 200);

        listView.setOnItemClickListener(this);
        refreshLayout.setOnRefreshListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header and rows with a non-positive id are ignored. The adapter index
        // is position - 1, so tapping the first packet row (position 1) reads adapter item 0.
        if (id > 0 && position > 0) {
            RunPacketDetailsResult result = (RunPacketDetailsResult) adapter.getItem(position - 1);
            Intent intent;
            // A non-blank detailsUrl takes priority. Otherwise the row id is passed as PACKET_ID.
            if (result != null && !StringUtils.isBlank(result.detailsUrl)) {
                intent = new Intent(this, WebBrowserActivity.class);
                intent.putExtra("INTENT_EXTRA_URL", result.detailsUrl);
                intent.putExtra("INTENT_EXTRA_DEFAULT_TITLE", "红包详情");
                startActivity(intent);
            } else {
                intent = new Intent(this, ReceivedPacketDetailsActivity.class);
                intent.putExtra("PACKET_ID", id);
                startActivity(intent);
            }
        }
    }

    /* load data on refresh */
    NetworkError networkError;
    private int pageSize = 10;
    private int page = 0;
    private boolean hasMore = true;
    private boolean firstPageLoading = true;

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {

        // route is set only when ROUTE_ID named a stored run. Without it, no request is made, the
        // spinner is not touched and the retry view never appears.
        if (route == null)
            return;

        if (!hasMore && direction == SwipyRefreshLayoutDirection.BOTTOM) {
            refreshLayout.setRefreshing(false);
            return;
        }

        if (networkError != null) {
            networkError.setVisibility(View.GONE);
        }

        refreshLayout.setRefreshing(true);

        JsonObject params = new JsonObject();
        params.addProperty("pageSize", pageSize);

        // TOP restarts at page 0 and assumes more pages exist until the server answers.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            page = 0;
            hasMore = true;
        }

        // Sends the current page and advances the field, so the first TOP refresh sends page 0 and
        // leaves page = 1. onError takes a failed page back.
        params.addProperty("page", page++);
        // The run id sent to the server comes from the stored route, not straight from the intent
        // extra.
        params.addProperty("runId", route.id);

        ApiClient.get(this, "/run/packets", params, new ApiClient.DefaultCallback(this) {
            @Override
            public void onSuccess(ApiResponse response) {
                RunPacketListResult result = GsonFactory.createGson().fromJson(response.data, RunPacketListResult.class);
                hasMore = result.hasMore;
                List<RunPacketDetailsResult> list = result.getList();
                if (list.size() > 0) {
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                        adapter.addPackets(list);
                    } else {
                        adapter.setPackets(list);
                    }
                    adapter.notifyDataSetChanged();

                    // The scroll nudge runs only after rows are appended, never after a TOP
                    // replace.
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM)
                        listView.smoothScrollByOffset(2);
                }
                firstPageLoading = false;
            }

            @Override
            public void onComplete(String error) {
                refreshLayout.setRefreshing(false);
                super.onComplete(error);
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                // This undoes the post-increment, so retrying a failed bottom load asks for the
                // same page. For example, failing page 1 leaves page = 1 again instead of 2.
                page--;

                // Only a failure before any successful load shows the retry view. Later failures
                // leave the loaded list visible.
                if (firstPageLoading) {
                    if (networkError == null) {
                        networkError = new NetworkError(RunPacketListActivity.this);
                        container.addView(networkError);
                        networkError.setOnRetryListener(new NetworkError.OnRetryListener() {
                            @Override
                            public void onRetry(NetworkError view) {
                                RunPacketListActivity.this.onRefresh(SwipyRefreshLayoutDirection.TOP);
                            }
                        });
                    }
                    networkError.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
