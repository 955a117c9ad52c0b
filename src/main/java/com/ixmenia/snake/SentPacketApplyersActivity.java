/*
 * Loads a sent packet's details into a header view and its applicants into a paged list below it.
 * The details request and the first applicants request start together. The refresh layout stays
 * hidden until the details arrive, and a details failure adds a retry view that repeats both
 * requests. Pass, ignore and take-back choices from the adapter each ask for confirmation and post
 * the runner to the server. On success they change the row's status locally and redraw it instead
 * of reloading. Back press always reports RESULT_OK.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.ApiResult.ErrorCodes;
import com.ixmenia.snake.ApiResult.PacketApplyerListResult;
import com.ixmenia.snake.ApiResult.PacketRunnerResult;
import com.ixmenia.snake.ApiResult.SentPacketDetailsResult;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.widgets.NetworkError;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows a sent packet's details as the list header and pages through its applicants. Each
 * applicant can be passed or ignored, and an unclaimed runner taken back.
 */
public class SentPacketApplyersActivity extends AppCompatActivityBase implements SwipyRefreshLayout.OnRefreshListener, RunnerAdapter.ActionCallback,
        RunnerAdapter.TakebackCallback {
    /**
     * Parent of the refresh layout; the error view is added here.
     */
    ViewGroup container;
    ImageView avatar;
    TextView nicknameView;
    TextView totalAmountView;
    TextView remainAmountView;
    TextView everyTimeAmountView;
    Button sendPacketButton;
    TextView statusView;
    TextView messageView;
    TextView maxAndClaimedView;
    TextView validityEndView;
    ListView listView;
    NetworkError errorView;
    private SwipyRefreshLayout refreshLayout;
    private RunnerAdapter applyersAdapter;
    private long packetId;
    /**
     * page is the next applicants page to request, starting at 0. hasMore stays true until a
     * response says otherwise and is never reset, so once it is false no further pages are
     * requested.
     */
    private int pageSize = 20;
    private int page = 0;
    private boolean hasMore = true;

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
        setContentView(R.layout.activity_sent_packet_details);

        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        listView = (ListView) findViewById(R.id.listView);
        container = (ViewGroup) refreshLayout.getParent();

        /**
         * Setup header views
         */
        View topView = LayoutInflater.from(this).inflate(R.layout.activity_sent_packet_details_top, null);
        avatar = (ImageView) topView.findViewById(R.id.riv_figure);
        nicknameView = (TextView) topView.findViewById(R.id.tv_nickname);
        totalAmountView = (TextView) topView.findViewById(R.id.tv_totalAmount);
        remainAmountView = (TextView) topView.findViewById(R.id.tv_remainAmount);
        everyTimeAmountView = (TextView) topView.findViewById(R.id.tv_everyTimeAmount);
        sendPacketButton = (Button) topView.findViewById(R.id.btn_send_packet);
        statusView = (TextView) topView.findViewById(R.id.tv_status);
        messageView = (TextView) topView.findViewById(R.id.tv_message);
        maxAndClaimedView = (TextView) topView.findViewById(R.id.tv_max_and_claimed);
        validityEndView = (TextView) topView.findViewById(R.id.tv_valdityEnd);
        listView.addHeaderView(topView);

        // The adapter's pass, ignore and take-back clicks come back through onPass, onIgnore and
        // onTakeback.
        applyersAdapter = new RunnerAdapter(this, true);
        applyersAdapter.setActionCallback(this);
        applyersAdapter.setTakebackCallback(this);
        listView.setAdapter(applyersAdapter);

        refreshLayout.setOnRefreshListener(this);

        // Read before loadPacketDetails, which uses it in both requests.
        packetId = getIntent().getLongExtra("PACKET_ID", 0L);
        // Hidden until the details request succeeds.
        refreshLayout.setVisibility(View.GONE);
        loadPacketDetails();
    }

    private void loadPacketDetails() {
        Dialog dialog = DialogUtils.showWaitDialog(this);
        // The id goes in the query string and no params are sent; the wait dialog is handed to the
        // default callback.
        ApiClient.get(this, "/packet/sentDetails?id=" + packetId, null, new ApiClient.DefaultCallback(this, dialog) {
            @Override
            public void onSuccess(ApiResponse response) {
                SentPacketDetailsResult result = GsonFactory.createGson().fromJson(response.data, SentPacketDetailsResult.class);
                // The packet's status goes to the adapter, and the rows are redrawn for it before
                // the header fields are filled.
                applyersAdapter.setListType(result.status);
                applyersAdapter.notifyDataSetChanged();
                totalAmountView.setText(StringUtils.formatDecimal(result.totalAmount, 2));
                remainAmountView.setText(StringUtils.formatDecimal(result.remainAmount, 2));
                everyTimeAmountView.setText(StringUtils.formatDecimal(result.everyTimeAmount, 2));
                messageView.setText(result.message);
                statusView.setText(result.statusString);
                nicknameView.setText(result.senderName);
                ImageManager.instance.loadImage(result.senderFigure, new ImageViewCallback(avatar));
                // With claimNumber 0 the text leaves out the claimed count and uses a
                // no-one-claimed variant instead.
                if(result.claimNumber > 0) {
                    maxAndClaimedView.setText(String.format("上限%d人，已有%d人领取", result.maxPerson, result.claimNumber));
                } else {
                    maxAndClaimedView.setText(String.format("上限%d人，还没有人领取", result.maxPerson));
                }
                // The pattern carries literal text around the year, month and day, so the
                // formatted expirationDate is a ready-made line.
                SimpleDateFormat format = new SimpleDateFormat("有效至yyyy年MM月dd日");
                validityEndView.setText(format.format(result.expirationDate));
                // Hides the whole row that holds the status, not only its text.
                if(!result.showStatus) {
                    ((View)statusView.getParent()).setVisibility(View.GONE);
                }
                // The header's send button is always hidden on this screen.
                sendPacketButton.setVisibility(View.GONE);
                if(errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                // Only a successful details load makes the list visible.
                refreshLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String message) {
                super.onError(message);
                // The error view is created once and then reused; its retry reloads the details,
                // which also requests applicants again.
                if(errorView == null) {
                    errorView = new NetworkError(SentPacketApplyersActivity.this);
                    container.addView(errorView);
                    errorView.setOnRetryListener(new NetworkError.OnRetryListener() {
                        @Override
                        public void onRetry(NetworkError error) {
                            loadPacketDetails();
                        }
                    });
                }
            }
        });
        // Runs right after the details request is queued, not after it returns, so the two
        // requests are in flight together. Each call, including a retry, asks for the next page.
        loadApplicants(SwipyRefreshLayoutDirection.BOTTOM);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Both directions go through loadApplicants, which only loads on bottom pulls.
        loadApplicants(direction);
    }

    private void loadApplicants(final SwipyRefreshLayoutDirection direction) {
        // With no more pages, any pull just stops the spinner.
        if (!hasMore) {
            refreshLayout.setRefreshing(false);
        } else {
            refreshLayout.setRefreshing(true);
            // Only a bottom pull requests data. Rows are only ever appended; page advances when
            // the request is sent and goes back if it fails, so a retry asks for the same page.
            if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                JsonObject params = new JsonObject();
                params.addProperty("page", page++);
                params.addProperty("pageSize", pageSize);
                params.addProperty("packetId", packetId);
                ApiClient.get(this, "/packet/sentPacketApplicants", params, new ApiClient.DefaultCallback(this) {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        PacketApplyerListResult result = GsonFactory.createGson().fromJson(response.data, PacketApplyerListResult.class);
                        hasMore = result.hasMore;
                        List<PacketRunnerResult> list = result.getList();
                        if (list.size() > 0) {
                            applyersAdapter.addRunners(list);
                            applyersAdapter.notifyDataSetChanged();
                            // page is already one past the page just loaded, so this is true from
                            // the second page on, and the list then scrolls by two positions.
                            if (page > 1) {
                                listView.smoothScrollByOffset(2);
                            }
                        }
                    }

                    @Override
                    public void onComplete(String result) {
                        refreshLayout.setRefreshing(false);
                        super.onComplete(result);
                    }

                    @Override
                    public void onError(String message) {
                        super.onError(message);
                        page--;
                    }

                });

            } else {
                // A top pull loads nothing here, so it only stops the spinner.
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onPass(final PacketRunnerResult runner) {
        DialogUtils.showMessageDialog(this, "您确定要同意" + runner.nickname + "的红包请求吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Captured for the callback below, which also uses it for the limit toast.
                final Context context = SentPacketApplyersActivity.this;
                Dialog dialog = DialogUtils.showWaitDialog(context);
                JsonObject params = new JsonObject();
                params.addProperty("packetId", packetId);
                params.addProperty("runnerId", runner.id);
                ApiClient.post(context, "/packet/passRunner", params, new ApiClient.DefaultCallback(context, dialog) {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // Sets status 6 on the runner in place and redraws; the list is not
                        // reloaded.
                        runner.status = 6;
                        applyersAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailed(ApiResponse response) {
                        // The limit code gets a toast saying the packet has no places left.
                        // Other failures use the default handling.
                        if (response.code == ErrorCodes.PACKET_MAX_PERSON_LIMIT) {
                            DialogUtils.showToast(context, "该红包参与人数已到上限，不能再发给" + runner.nickname);
                        } else {
                            super.onFailed(response);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onIgnore(PacketRunnerResult runner) {
        // Ignore and take-back share answerRunner because they differ only in question, path and
        // resulting status.
        answerRunner(runner, "您确定要忽略" + runner.nickname + "的红包请求吗？", "/packet/ignoreRunner", 4);
    }

    @Override
    public void onTakeback(PacketRunnerResult runner) {
        answerRunner(runner, "您确定要收回发给" + runner.nickname + "的红包吗？", "/packet/takebackRunner", 5);
    }

    /**
     * Asks first, then posts the runner to path. On success the row shows the new status (4
     * ignored, 5 taken back), the same local update as a pass.
     */
    private void answerRunner(final PacketRunnerResult runner, String question, final String path, final int status) {
        // The request is only built inside the dialog's click listener.
        DialogUtils.showMessageDialog(this, question, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SentPacketApplyersActivity activity = SentPacketApplyersActivity.this;
                Dialog loadingDialog = DialogUtils.showWaitDialog(activity);
                JsonObject params = new JsonObject();
                params.addProperty("packetId", packetId);
                params.addProperty("runnerId", runner.id);
                ApiClient.post(activity, path, params, new ApiClient.DefaultCallback(activity, loadingDialog) {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // Unlike onPass, failures here get only the default handling.
                        runner.status = status;
                        applyersAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK whether or not anything changed, then closes.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
