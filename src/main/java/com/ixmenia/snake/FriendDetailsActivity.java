/*
 * Shows one user's profile, fetched from the server using the id in the launching intent, and lets
 * the viewer add or remove that user as a friend, send them a packet request, or open packet
 * creation. initView binds the views, hides the content panel and starts loadFriendDetails. On
 * success the parsed result is kept in friendDetails; the add and delete handlers later change it,
 * and the options menu reads it to decide whether the delete item shows. The menu can be created
 * before or after the response arrives, so both onCreateOptionsMenu and every success handler call
 * updateDeleteMenuVisibility. Add and remove report back to the caller through setResult with the
 * friend's id.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.ApiResult.FriendDetailsResult;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.widgets.NetworkError;

/**
 * Acts as the click listener for the three action buttons and the sports-circle area, all routed
 * through onClick by view id.
 */
public class FriendDetailsActivity extends AppCompatActivityBase implements
        View.OnClickListener {
    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }
    private ImageView figureView;
    private TextView nicknameView;
    private TextView descView;
    private Button sendPacketButton;
    private Button requestPacketButton;
    private TextView amountView;
    private TextView mileageView;
    private Button addFriendButton;
    private View sportsCircleView;
    private ImageView circlePicView1;
    private ImageView circlePicView2;
    private ImageView circlePicView3;
    private TextView circleLabelView;
    /**
     * Id of the profile being shown, taken from the USER_ID extra, or 0 when that extra is absent;
     * every request here sends this value.
     */
    private long userId;
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_friend_details);
        figureView = (ImageView) findViewById(R.id.riv_figure);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        descView = (TextView) findViewById(R.id.tv_desc);
        mileageView = (TextView) findViewById(R.id.tv_mileage);
        amountView = (TextView) findViewById(R.id.tv_amount);
        contentPanel = findViewById(R.id.contentPanel);
        contentParent = (ViewGroup) contentPanel.getParent();
        sendPacketButton = (Button) findViewById(R.id.btn_send_packet);
        requestPacketButton = (Button) findViewById(R.id.btn_request_packet);
        addFriendButton = (Button) findViewById(R.id.btn_add_friend);
        sportsCircleView = findViewById(R.id.ll_sports_circle);
        circlePicView1 = (ImageView) findViewById(R.id.iv_circlePic1);
        circlePicView2 = (ImageView) findViewById(R.id.iv_circlePic2);
        circlePicView3 = (ImageView) findViewById(R.id.iv_circlePic3);
        circleLabelView = (TextView) findViewById(R.id.tv_circleLabel);

        addFriendButton.setOnClickListener(this);
        sendPacketButton.setOnClickListener(this);
        requestPacketButton.setOnClickListener(this);

        // Read before loadFriendDetails because the request URL is built from it.
        userId = getIntent().getLongExtra("USER_ID", 0);
        // Content stays hidden until a successful load fills it, so the views are never shown
        // half-populated.
        contentPanel.setVisibility(View.GONE);
        loadFriendDetails();
    }
    /**
     * contentParent receives the NetworkError view on failure; networkError is created on the
     * first failure and reused after that.
     */
    ViewGroup contentParent;
    View contentPanel;
    NetworkError networkError;
    private void loadFriendDetails() {
        Dialog progress = DialogUtils.showWaitDialog(this);
        // The id goes straight into the query string and no extra params are sent; the wait dialog
        // is handed to DefaultCallback along with this activity.
        ApiClient.get(this, "/friend/info?id=" + userId,null,
                new ApiClient.DefaultCallback(this, progress) {
            @Override
            public void onSuccess(ApiResponse response) {
                FriendDetailsResult result = GsonFactory.createGson().fromJson(response.data, FriendDetailsResult.class);
                // Stored before updateDeleteMenuVisibility, which reads it to show or hide the
                // delete item.
                friendDetails = result;
                updateDeleteMenuVisibility();
                nicknameView.setText(result.nickname);
                // Only sex == 1 selects the male icon; every other value, 0 included, gets the
                // female icon.
                if (result.sex == 1) {
                    Drawable sexDrawable = getResources().getDrawable(R.mipmap.ic_friend_sex_male);
                    int size = sexDrawable.getIntrinsicHeight();
                    // setCompoundDrawables draws nothing unless bounds are set, so they are sized
                    // to the drawable's intrinsic width and height.
                    sexDrawable.setBounds(0, 0, sexDrawable.getIntrinsicWidth(), size);

                    nicknameView.setCompoundDrawables(null, null, sexDrawable, null);
                } else {
                    Drawable sexDrawable = getResources().getDrawable(R.mipmap.ic_friend_sex_female);
                    int size = sexDrawable.getIntrinsicHeight();
                    sexDrawable.setBounds(0, 0, sexDrawable.getIntrinsicWidth(), size);
                    nicknameView.setCompoundDrawables(null, null, sexDrawable, null);
                }
                ImageManager.instance.loadImage(result.figure,
                        new ImageViewCallback(figureView));
                if (result.lastRunTime != null) {
                    // lastRunMileage is divided by 1000.0 before formatting to two places, so 5230
                    // becomes 5.23 in the kilometre text, followed by a relative time.
                    descView.setText(String.format("最近一次运动%s公里 %s", StringUtils.formatDecimal(result.lastRunMileage / 1000.0, 2), StringUtils.timeAgo(result.lastRunTime)));
                } else {
                    // With no recorded run a fixed placeholder sentence is shown instead.
                    descView.setText("这家伙很懒，还没开始运动");
                }
                mileageView.setText(String.format("%s公里",
                        StringUtils.formatDecimal(result.mileage / 1000.0, 2)));
                // amount is formatted as given, with no scaling, unlike the two mileage values.
                amountView.setText(String.format("%s元",
                        StringUtils.formatDecimal(result.amount, 2)));

                User currentUser = UserManager.getLoggedInUser(FriendDetailsActivity.this);
                // The own-profile case applies only when a user is logged in and their id equals
                // userId; it shows the send button alone and relabels it and the circle title.
                // With no logged-in user the friend check below decides.
                if (currentUser != null && currentUser.id == userId) {
                    addFriendButton.setVisibility(View.GONE);
                    sendPacketButton.setVisibility(View.VISIBLE);
                    requestPacketButton.setVisibility(View.GONE);

                    circleLabelView.setText("我的运动圈");
                    sendPacketButton.setText("发个红包给自己");
                } else {
                    // friend == 1 means already friends, so packets are offered; otherwise only
                    // the add button shows.
                    if (result.friend == 1) {
                        addFriendButton.setVisibility(View.GONE);
                        sendPacketButton.setVisibility(View.VISIBLE);
                        requestPacketButton.setVisibility(View.VISIBLE);
                    } else {
                        addFriendButton.setVisibility(View.VISIBLE);
                        sendPacketButton.setVisibility(View.GONE);
                        requestPacketButton.setVisibility(View.GONE);
                    }
                }
                // Up to three circle pictures are loaded, in order, into the three image views;
                // entries beyond the third are ignored and missing ones leave their view
                // untouched. The circle area is clickable only when there is at least one picture;
                // otherwise it is hidden.
                if (result.circlePics != null && result.circlePics.length>0) {
                    String pic1Url = result.circlePics[0];
                    ImageManager.instance.loadImage(ImageManager.ImageSize.middle, pic1Url,
                            new ImageViewCallback(circlePicView1));
                    if(result.circlePics.length>1) {
                        String pic2Url = result.circlePics[1];
                        ImageManager.instance.loadImage(ImageManager.ImageSize.middle, pic2Url,
                                new ImageViewCallback(circlePicView2));
                    }
                    if(result.circlePics.length>2) {
                        String pic3Url = result.circlePics[2];
                        ImageManager.instance.loadImage(ImageManager.ImageSize.middle, pic3Url,
                                new ImageViewCallback(circlePicView3));
                    }
                    sportsCircleView.setOnClickListener(FriendDetailsActivity.this);
                } else {
                    sportsCircleView.setVisibility(View.GONE);
                }
                // A retry that succeeds hides the error view left by the earlier failure.
                if (networkError != null) {
                    networkError.setVisibility(View.GONE);
                }
                contentPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String message) {
                super.onError(message);
                // The error view is added once; its retry calls loadFriendDetails again, which
                // opens a new wait dialog.
                if (networkError == null) {
                    networkError = new NetworkError(FriendDetailsActivity.this);
                    contentParent.addView(networkError);
                    networkError.setOnRetryListener(new NetworkError.OnRetryListener()
                    {
                        @Override
                        public void onRetry(NetworkError view)
                        {
                            loadFriendDetails();
                        }
                    });
                }

            }
        });
    }

    /**
     * Only the dialog's positive listener sends the removal request; the request carries userId.
     */
    private void confirmDeleteFriend() {
        DialogUtils.showMessageDialog(this, "您确定要删除这个好友吗？",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialog progress = DialogUtils
                                .showWaitDialog(FriendDetailsActivity.this);
                        JsonObject params = new JsonObject();
                        params.addProperty("userId", userId);
                        ApiClient.post(FriendDetailsActivity.this, "/friend/remove",
                                params,
                                new ApiClient.DefaultCallback(FriendDetailsActivity.this,
                                        progress) {
                                    @Override
                                    public void onSuccess(ApiResponse response) {
                                        DialogUtils.showToast(FriendDetailsActivity.this,
                                                "删除好友成功");
                                        // Resetting friend to 0 hides the delete item and returns
                                        // the buttons to the not-a-friend layout, matching what a
                                        // fresh load would show.
                                        friendDetails.friend = 0;
                                        updateDeleteMenuVisibility();
                                        addFriendButton.setVisibility(View.VISIBLE);
                                        sendPacketButton.setVisibility(View.GONE);
                                        requestPacketButton.setVisibility(View.GONE);
                                        Intent intent = new Intent();
                                        // The id comes from the loaded details, so the list screen
                                        // can drop the matching row.
                                        intent.putExtra("friendId", friendDetails.id);
                                        // 99: friend removed
                                        setResult(99, intent);
                                    }
                                });
                    }
                });
    }

    /**
     * Mirror of the delete flow: on success friend becomes 1, the delete item appears, and the
     * packet buttons replace the add button.
     */
    private void addFriend() {
        Dialog progress = DialogUtils.showWaitDialog(this);
        JsonObject params = new JsonObject();
        params.addProperty("userId", userId);
        ApiClient.post(this, "/friend/add", params, new ApiClient.DefaultCallback(this, progress) {

            @Override
            public void onSuccess(ApiResponse response) {
                DialogUtils.showToast(FriendDetailsActivity.this, "添加好友成功");
                friendDetails.friend = 1;
                updateDeleteMenuVisibility();
                addFriendButton.setVisibility(View.GONE);
                sendPacketButton.setVisibility(View.VISIBLE);
                requestPacketButton.setVisibility(View.VISIBLE);
                Intent intent = new Intent();
                intent.putExtra("friendId", friendDetails.id);
                // 98: friend added
                setResult(98, intent);
            }
        });
    }

    /**
     * Posts the request for userId; success only shows a toast and changes no state.
     */
    private void requestPacket() {
        Dialog progress = DialogUtils.showWaitDialog(this);
        JsonObject params = new JsonObject();
        params.addProperty("userId", userId);
        ApiClient.post(this, "/packet/sendRequest", params,
                new ApiClient.DefaultCallback(this, progress) {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        DialogUtils.showToast(FriendDetailsActivity.this, "已向TA发送讨红包请求，请耐心等待土豪的回应");
                    }
                });

    }

    /**
     * Opens packet creation with packetType 1 aimed at userId, without waiting for a result; on
     * the viewer's own profile this targets the viewer.
     */
    private void openCreatePacket() {
        Intent intent = new Intent(this, CreatePacketActivity.class);
        intent.putExtra("packetType", 1);
        intent.putExtra("toUserId", userId);
        startActivity(intent);
    }

    /**
     * deleteMenuItem is null until onCreateOptionsMenu runs; friendDetails is null until the first
     * successful load.
     */
    private MenuItem deleteMenuItem;
    private FriendDetailsResult friendDetails;

    /**
     * Does nothing before the menu exists; after that the item shows only when details are loaded
     * and friend == 1.
     */
    private void updateDeleteMenuVisibility() {
        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(friendDetails != null && friendDetails.friend == 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_friend_details, menu);
        // The item is looked up here and its visibility applied at once, in case the details
        // arrived before the menu was built.
        deleteMenuItem = menu.findItem(R.id.action_delete);
        updateDeleteMenuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.action_delete) {
            confirmDeleteFriend();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_friend) {
            addFriend();
        } else if (v.getId() == R.id.btn_send_packet) {
            openCreatePacket();
        } else if (v.getId() == R.id.btn_request_packet) {
            requestPacket();
        }else if (v.getId() == R.id.ll_sports_circle) {
            // When opened from the blog screen, tapping the circle just finishes and returns there
            // instead of stacking another blog list.
            if(getIntent().getBooleanExtra("INTENT_EXTRA_VIEW_FROM_BLOG",false)) {
                finish();
            } else {
                Intent intent = new Intent(this, BlogListActivity.class);
                // Id, nickname and figure all come from the loaded details rather than from
                // userId.
                intent.putExtra("INTENT_EXTRA_FRIEND_ID", friendDetails.id);
                intent.putExtra("INTENT_EXTRA_FRIEND_NICKNAME", friendDetails.nickname);
                intent.putExtra("INTENT_EXTRA_FRIEND_FIGURE", friendDetails.figure);
                startActivity(intent);
            }
        }
    }

}
