/*
 * Feeds a list view with friend rows, each showing an avatar, a nickname and either a request
 * button or a status label chosen by the friend's flag. Rows are built or recycled in getView
 * through a view holder kept in the view tag. Pressing the button posts the friend's id to
 * /packet/sendRequest while a wait dialog shows. On success the friend is set to flag 1 and the
 * list is redrawn, so that row switches to the status label.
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

public class FriendListAdapter3 extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<FriendResult> friends = new ArrayList<FriendResult>();

	public FriendListAdapter3(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	/**
	 * Keeps the given list itself, not a copy, so later addFriends calls append to the caller's
	 * list; neither method calls notifyDataSetChanged, so the caller must.
	 */
	public void setFriends(List<FriendResult> friends) {
		this.friends = friends;
	}

	public void addFriends(List<FriendResult> friends) {
		this.friends.addAll(friends);
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return friends.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder = null;
		// A recycled view is reused only when its tag holds this adapter's holder; otherwise a
		// fresh row is inflated.
		if (convertView != null) {
			if (convertView.getTag() instanceof FriendViewHolder) {
				holder = (FriendViewHolder) convertView.getTag();
			}
		}
		if (holder == null) {
			convertView = inflater.inflate(R.layout.activity_request_packet_to_friends_list_item, null);
			holder = new FriendViewHolder();
			holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
			holder.avatar = (ImageView) convertView.findViewById(R.id.riv_figure);
			holder.requestButton = (Button) convertView.findViewById(R.id.btn_request_packet);
			convertView.setTag(holder);
		}
		final FriendResult friend = this.friends.get(position);
		ImageView figure = holder.avatar;
		// The placeholder is set before the asynchronous load so a recycled row does not keep
		// showing the previous friend's avatar while the new one loads.
		figure.setImageResource(R.mipmap.person_figure);
		ImageManager.instance.loadImage(friend.figure, new ImageViewCallback(figure));
		
		holder.nicknameText.setText(friend.nickname);
		
		// Only flag 1 hides the button; any other value lets the user send a request.
		if(friend.flag==1){// 已经申请过了
			holder.requestButton.setVisibility(View.GONE);
			holder.statusText.setVisibility(View.VISIBLE);
		}else{// 可以申请
			holder.requestButton.setVisibility(View.VISIBLE);
			holder.statusText.setVisibility(View.GONE);
		}
		// The listener is replaced on every bind so it captures this position's friend, not the
		// one a recycled row showed before.
		holder.requestButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Dialog waitDialog = DialogUtils.showWaitDialog(FriendListAdapter3.this.context);
				JsonObject requestBody = new JsonObject();
				requestBody.addProperty("userId", friend.id);
				ApiClient.post(FriendListAdapter3.this.context, "/packet/sendRequest", requestBody,new ApiClient.DefaultCallback(FriendListAdapter3.this.context, waitDialog){
					@Override
					public void onSuccess(ApiResponse resp) {
						DialogUtils.showToast(FriendListAdapter3.this.context, "已向TA发送讨红包请求，请耐心等待土豪的回应");
						friend.flag=1;
						FriendListAdapter3.this.notifyDataSetChanged();
					}});
			}});
		return convertView;
	}

	class FriendViewHolder {
		TextView nicknameText;
		TextView statusText;
		ImageView avatar;
		Button requestButton;
	}
}
