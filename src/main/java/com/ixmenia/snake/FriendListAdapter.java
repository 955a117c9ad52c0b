/*
 * Lists friends to whom one packet can be sent, each row showing avatar, nickname and either a
 * send button or a status label. Pressing send posts packetId and the friend's id to /packet/send
 * behind a wait dialog. On success it sets that friend's flag to 1 and refreshes the list so the
 * row switches to the status label, and it sets packetSent, which callers read through
 * isPacketSent.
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
import com.ixmenia.snake.ApiResult.FriendResult;
import com.ixmenia.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {

    private List<FriendResult> friends = new ArrayList<FriendResult>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * The packet every row's send button refers to, fixed at construction.
     */
    private long packetId;
    /**
     * Set by the first successful send and never cleared.
     */
    private boolean packetSent;

    public FriendListAdapter(Context context, long packetId) {
        this.context = context;
        this.packetId = packetId;
        this.inflater = LayoutInflater.from(this.context);
    }

    public void setFriends(List<FriendResult> friends) {
        // Keeps the caller's list by reference; addFriends and the flag change after a send both
        // act on it.
        this.friends = friends;
    }

    public void addFriends(List<FriendResult> friends) {
        this.friends.addAll(friends);
    }

    public boolean isPacketSent() {
        return this.packetSent;
    }

    @Override
    public int getCount() {
        return this.friends.size();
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

        FriendViewHolder holder = null;
        // Reuses a recycled view only when its tag is a FriendViewHolder; otherwise a new row is
        // inflated.
        if (convertView != null && convertView.getTag() instanceof FriendViewHolder) {
            holder = (FriendViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = inflater.inflate(R.layout.activity_send_packet_to_friends_list_item, null);
            holder = new FriendViewHolder();
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
            holder.avatar = (ImageView) convertView.findViewById(R.id.riv_figure);
            holder.sendButton = (Button) convertView.findViewById(R.id.btn_send_packet);

            convertView.setTag(holder);
        }

        final FriendResult friend = this.friends.get(position);

        ImageView avatarView = holder.avatar;
        avatarView.setImageResource(R.mipmap.person_figure);
        ImageManager.instance.loadImage(friend.figure, new ImageViewCallback(avatarView));
        holder.nicknameView.setText(friend.nickname);

        // Flag 1 is the value a successful send sets; any other value shows the send button.
        if (friend.flag == 1) {
            holder.sendButton.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
        } else {
            holder.sendButton.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.GONE);
        }

        // A new listener is attached on each bind so a recycled button sends to the friend at the
        // current position, not an earlier one.
        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = DialogUtils.showWaitDialog(context);
                JsonObject requestData = new JsonObject();
                requestData.addProperty("packetId", packetId);
                // The friend's id field is used as the recipient user id.
                requestData.addProperty("toUserId", friend.id);

                ApiClient.post(context, "/packet/send", requestData, new ApiClient.DefaultCallback(context, dialog) {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        DialogUtils.showToast(context, "红包发送成功");

                        // Changes the shared FriendResult and then asks for a redraw, so getView
                        // hides the button for this friend.
                        friend.flag = 1;
                        FriendListAdapter.this.notifyDataSetChanged();
                        packetSent = true;

                    }
                });
            }
        });
        return convertView;
    }

    /**
     * Child views of one row, stored as the row's tag.
     */
    class FriendViewHolder {
        TextView nicknameView;
        TextView statusView;
        ImageView avatar;
        Button sendButton;
    }
}
