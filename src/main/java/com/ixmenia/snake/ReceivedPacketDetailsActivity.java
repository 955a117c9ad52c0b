/*
 * Shows one received packet: a header with the sender, amounts, minimum mileage, status, message,
 * claim count and expiry, above a paged list of the runners who joined it. initView builds the
 * views, reads the packet id from the PACKET_ID extra and calls loadDetails, which requests the
 * details and, without waiting for them, a runner page through loadRunners. The list stays hidden
 * until the details arrive; a failed details request adds a retry view that calls loadDetails
 * again. Bottom pulls fetch further runner pages, tracked by page and hasMore, and the loaded
 * result also feeds sender taps and the WeChat share dialog.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.ApiResult.PacketRunnerListResult;
import com.ixmenia.snake.ApiResult.PacketRunnerResult;
import com.ixmenia.snake.ApiResult.ReceivedPacketDetailsResult;
import com.ixmenia.snake.wxapi.WxShareUtils;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.widgets.NetworkError;
import com.ixmenia.widgets.ShareDialog;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Acts as its own listener for header taps, runner row taps, swipe refreshes and share choices, so
 * every callback reads the same fields.
 */
public class ReceivedPacketDetailsActivity extends AppCompatActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener, ShareDialog.ShareListener {
    TextView                                           nicknameView;

    TextView                                           totalAmountView;

    TextView                                           remainAmountView;

    TextView                                           everyTimeAmountView;

    TextView                                           minMileageView;

    TextView                                           statusView;

    TextView                                           messageView;

    TextView                                           claimedView;

    TextView                                           expirationView;

    ImageView                                          figureView;

    ListView                                           listView;

    /**
     * Created by the first failed details request and added to swipeParent; stays null as long as
     * no details request has failed.
     */
    NetworkError                                       networkError;

    /**
     * Parent of the swipe layout, where the retry view is inserted.
     */
    ViewGroup                                          swipeParent;

    /**
     * Null until the details request succeeds; sharing and sender taps do nothing while it is
     * null.
     */
    private ReceivedPacketDetailsResult                result;

    /**
     * Comes from the PACKET_ID extra, 0 when the extra is absent.
     */
    private long                                       packetId;

    private SwipyRefreshLayout                         swipeLayout;

    private RunnerAdapter                              adapter;

    private int                                        pageSize    = 20;

    /**
     * Index of the next runner page to request; starts at 0, is raised as each bottom request is
     * sent and lowered again when it fails.
     */
    private int                                        page        = 0;

    /**
     * Set from each runner response; once false, every pull only stops the spinner.
     */
    private boolean                                    hasMore     = true;

    private ShareDialog                                shareDialog;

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
        setContentView(R.layout.activity_received_packet_details);
        swipeLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        listView = (ListView) findViewById(R.id.listView);
        swipeParent = (ViewGroup) swipeLayout.getParent();

        // Inflated without a parent so it can become the list header; its views are looked up on
        // top, not on the activity.
        View top = LayoutInflater.from(this).inflate(R.layout.activity_received_packet_details_top, null);
        figureView = (ImageView) top.findViewById(R.id.riv_figure);
        nicknameView = (TextView) top.findViewById(R.id.tv_nickname);
        totalAmountView = (TextView) top.findViewById(R.id.tv_totalAmount);
        remainAmountView = (TextView) top.findViewById(R.id.tv_remainAmount);
        everyTimeAmountView = (TextView) top.findViewById(R.id.tv_everyTimeAmount);
        minMileageView = (TextView) top.findViewById(R.id.tv_minMileage);
        statusView = (TextView) top.findViewById(R.id.tv_status);
        messageView = (TextView) top.findViewById(R.id.tv_message);
        claimedView = (TextView) top.findViewById(R.id.tv_max_and_claimed);
        expirationView = (TextView) top.findViewById(R.id.tv_valdityEnd);
        
        // The header shifts every list position by one, which onItemClick undoes.
        listView.addHeaderView(top);
        adapter = new RunnerAdapter(this, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        swipeLayout.setOnRefreshListener(this);
        packetId = getIntent().getLongExtra("PACKET_ID", 0);
        // Hidden until loadDetails succeeds, so an empty header is never shown.
        swipeLayout.setVisibility(View.GONE);
        shareDialog = new ShareDialog(this);
        shareDialog.setShareListener(this);
        nicknameView.setOnClickListener(this);
        figureView.setOnClickListener(this);
        loadDetails();
    }

    /**
     * 载入红包内容
     */
    private void loadDetails() {
        Dialog dialogWait = DialogUtils.showWaitDialog(this);
        // The id goes straight into the query string; params stay null here, unlike the runner
        // request.
        ApiClient.get(this, "/packet/receivedDetails?id=" + packetId, null, new ApiClient.DefaultCallback(this, dialogWait) {
            @Override
            public void onSuccess(ApiResponse response) {
                Gson gson = GsonFactory.createGson();
                result = gson.fromJson(response.data, ReceivedPacketDetailsResult.class);
                // The adapter gets the packet status and the list is redrawn, so rows loaded
                // before the details arrived are drawn again afterwards.
                adapter.setListType(result.status);
                adapter.notifyDataSetChanged();

                totalAmountView.setText(StringUtils.formatDecimalTrimmed(result.totalAmount, 2, false));
                remainAmountView.setText(StringUtils.formatDecimalTrimmed(result.remainAmount, 2, false));
                // minMileage is divided by 1000 before formatting with up to 4 decimals, e.g.
                // 12345 gives 12.345.
                minMileageView.setText(StringUtils.formatDecimalTrimmed(result.minMileage / 1000D, 4, true));
                everyTimeAmountView.setText(StringUtils.formatDecimalTrimmed(result.everyTimeAmount, 2, false));
                messageView.setText(result.message);
                statusView.setText(result.statusString);
                nicknameView.setText(result.senderName + "的红包");
                ImageManager.instance.loadImage(result.senderFigure, new ImageViewCallback(figureView));

                // Type 1 gets a fixed single-person label; any other type shows claimNumber in the
                // running-count label.
                if (result.type == 1) {
                    claimedView.setText("单人享运动红包");
                }
                else {
                    claimedView.setText(String.format("%d人在跑", result.claimNumber));
                }
                // The pattern carries its own literal text around the year, month and day fields,
                // so the formatted string is the whole label.
                SimpleDateFormat format = new SimpleDateFormat("有效至yyyy年MM月dd日");
                expirationView.setText(format.format(result.expirationDate));

                // Hides the whole row holding the status; nothing in this activity shows it again.
                if (!result.showStatus) {
                    ((View) statusView.getParent()).setVisibility(View.GONE);
                }
                // A successful retry hides the error view added by an earlier failure.
                if (networkError != null) {
                    networkError.setVisibility(View.GONE);
                }
                swipeLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String message) {
                super.onError(message);
                // The retry view is created and added only once; later failures leave it as it is.
                if (networkError == null) {
                    networkError = new NetworkError(ReceivedPacketDetailsActivity.this);
                    swipeParent.addView(networkError);
                    networkError.setOnRetryListener(new NetworkError.OnRetryListener() {

                        @Override
                        public void onRetry(NetworkError error) {
                            // Retrying repeats the whole load, including another runner page
                            // request.
                            loadDetails();
                        }
                    });
                }
            }

        });

        // Runs right after the details request is sent, so both requests are in flight together
        // and runner rows may arrive first.
        loadRunners(SwipyRefreshLayoutDirection.BOTTOM);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The share item opens the share dialog; every other item goes to the base class.
        if (item.getItemId() == R.id.action_share) {
            shareDialog.show();
            ret = true;
        }
        else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        loadRunners(direction);
    }

    /**
     * Only bottom pulls request data; a top pull, or any pull once the server reports no more
     * pages, just stops the spinner.
     */
    private void loadRunners(SwipyRefreshLayoutDirection direction) {
        if (!hasMore) {
            swipeLayout.setRefreshing(false);
            return;
        }
        swipeLayout.setRefreshing(true);
        if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
            JsonObject params = new JsonObject();
            // The post-increment sends the current index (0 first), so afterwards page holds the
            // number of pages loaded or on their way; a failed page is taken back in onError.
            params.addProperty("page", page++);
            params.addProperty("pageSize", pageSize);
            params.addProperty("packetId", packetId);
            ApiClient.get(this, "/packet/runners", params, new ApiClient.DefaultCallback(this) {
                @Override
                public void onSuccess(ApiResponse response) {
                    Gson gson = GsonFactory.createGson();
                    PacketRunnerListResult result = gson.fromJson(response.data, PacketRunnerListResult.class);
                    // hasMore is taken from every successful page, even an empty one.
                    hasMore = result.hasMore;
                    List<PacketRunnerResult> runners = result.getList();
                    if (runners.size() > 0) {
                        adapter.addRunners(runners);
                        adapter.notifyDataSetChanged();
                        // page was already raised before the request, so it exceeds 1 only from
                        // the second page on; the list then scrolls by two rows toward what was
                        // appended.
                        if (page > 1) {
                            listView.smoothScrollByOffset(2);
                        }
                    }
                }

                @Override
                public void onComplete(String result) {
                    // Stops the spinner started before the request.
                    swipeLayout.setRefreshing(false);
                    super.onComplete(result);
                }

                @Override
                public void onError(String message) {
                    super.onError(message);
                    // Takes back the post-increment so the next bottom pull requests the same
                    // page.
                    page--;
                }
            });

        }
        else {
            // A top pull loads nothing here, so it only stops the spinner.
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first row is the header view
        int i = position - 1;
        // A tap on the header gives -1 and is ignored; position 3 maps to adapter item 2.
        if (i >= 0) {
            PacketRunnerResult result = (PacketRunnerResult) adapter.getItem(i);
            Intent intent = new Intent(this, FriendDetailsActivity.class);
            // Opens the tapped runner's profile by user id.
            intent.putExtra("USER_ID", result.userId);
            startActivity(intent);
        }

    }

    /**
     * Does nothing until the details have loaded, since the share url, title, description and logo
     * all come from result.
     */
    private void shareToWeChat(int scene) {
        if (result != null) {
            WxShareUtils.shareWebpageFromUrl(this, scene, result.wxShareUrl, result.wxShareTitle, result.wxShareDesc, result.wxShareLogo,
                    R.mipmap.ic_wxshare_packet);
        }
    }

    @Override
    public void onWxTimelineClick() {
        // Scene 1 is used for the timeline and scene 0 for a chat session.
        shareToWeChat(1);
    }

    @Override
    public void onWxSessionClick() {
        shareToWeChat(0);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so its window is not left attached to the destroyed activity.
        shareDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Nickname and avatar both open the sender's profile, once the details have loaded.
        if (v.getId() == R.id.tv_nickname || v.getId()==R.id.riv_figure) {
            if (result != null) {
                Intent intent = new Intent(this, FriendDetailsActivity.class);
                intent.putExtra("USER_ID", result.senderId);
                startActivity(intent);
            }
        }
    }
}
