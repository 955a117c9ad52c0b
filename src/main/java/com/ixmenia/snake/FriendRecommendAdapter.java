/*
 * Binds recommended friends to rows, each with an add button that sends a friend request. getView
 * picks the button label from the type and hides the button once the flag is 1. A click shows a
 * wait dialog and posts the user id to the friend-add endpoint. On success it sets the flag on the
 * list item and redraws, so the row switches to its status text. getFriendById lets callers find
 * an entry by id and change it.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.ApiResult.FriendRecommendResult;
import com.ixmenia.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendRecommendAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<FriendRecommendResult> friends = new ArrayList<FriendRecommendResult>();

    public FriendRecommendAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Keeps the caller's list by reference; no redraw is requested here or in addFriends.
     */
    public void setFriends(List<FriendRecommendResult> friends) {
        this.friends = friends;
    }

    public void addFriends(List<FriendRecommendResult> friends) {
        this.friends.addAll(friends);
    }

    /**
     * A linear scan that returns the first entry with a matching id, or null when none matches.
     */
    public FriendRecommendResult getFriendById(long friendId) {
        for(FriendRecommendResult friend : friends) {
            if(friend.id==friendId) return friend;
        }
        return null;
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return this.friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.friends.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendRecommendViewHolder holder = null;
        if (convertView != null && convertView.getTag() instanceof FriendRecommendViewHolder) {
            holder = (FriendRecommendViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = inflater.inflate(R.layout.activity_friend_recommend_list_item, null);
            holder = new FriendRecommendViewHolder();
            holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.reason = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.figure = (ImageView) convertView.findViewById(R.id.riv_figure);
            holder.addButton = (Button) convertView.findViewById(R.id.btn_add_friend);
            convertView.setTag(holder);
        }

        final FriendRecommendResult friend = this.friends.get(position);
        ImageView figureImageView = holder.figure;
        figureImageView.setImageResource(R.mipmap.person_figure);
        ImageManager.instance.loadImage(friend.figure, new ImageViewCallback(figureImageView));
        holder.nickname.setText(friend.nickname);
        holder.reason.setText(friend.reason);
        // Type 1 labels the button as accept; any other type labels it as add.
        if (friend.type == 1) {
            holder.addButton.setText("接受");
        } else {
            holder.addButton.setText("添加");
        }
        // Flag 1 means the request is done, so the button is hidden and the status text shown
        // instead. Both visibilities are set each time because the row may be recycled.
        if (friend.flag == 1) {
            holder.addButton.setVisibility(View.GONE);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.addButton.setVisibility(View.VISIBLE);
            holder.status.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind so it captures this row's friend, not one from
        // an earlier use of a recycled view.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = DialogUtils.showWaitDialog(context);
                JsonObject params = new JsonObject();
                // The request body is a JSON object with the friend's id under userId.
                params.addProperty("userId", friend.id);
                ApiClient.post(context, "/friend/add", params, new ApiClient.DefaultCallback(context, dialog) {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        DialogUtils.showToast(context, "添加好友成功");
                        // The flag is set on the list item itself, so every later bind of that
                        // item hides its button.
                        friend.flag = 1;
                        notifyDataSetChanged();
                    }
                });
            }
        });
        return convertView;
    }

    class FriendRecommendViewHolder {
        TextView nickname;
        ImageView figure;
        TextView reason;
        TextView status;
        Button addButton;
    }
}
