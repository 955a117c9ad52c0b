/*
 * Shows the logged-in user's received-packet totals: the amount, total count and valid count
 * fetched from /packet/receivedTotal. It also offers buttons and panels that open the send,
 * request and received-list screens. The content panel stays hidden until a fetch succeeds. A
 * failed fetch adds a retry view once, and each retry runs the same fetch again. A remind
 * broadcast receiver, registered when the view is first built and unregistered in onDestroy,
 * updates the new-packet badge.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.PacketReceivedTotalResult;
import com.ixmenia.snake.entities.MessageRemind;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.Logger;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.utils.ViewUtils;
import com.ixmenia.widgets.NetworkError;

public class ReceivedPacketSummaryFragment extends Fragment implements View.OnClickListener, MainService.MessageRemindListener {
	
	ViewGroup contentView;
	View contentPanel;
	User user;
	ImageView figureView;
	TextView totalAmountView;
	TextView nicknameView;
	TextView totalCountView;
	TextView validCountView;
	Button sendButton;
	Button requestButton;
	View totalAmountContainer;
	View packetCountContainer;
	TextView newPacketBadgeView;
	NetworkError networkError;
	private MainService.MessageRemindChangedReceiver messageRemindReceiver;
	
	/**
	 * Guards onAttach so the totals are fetched once per fragment instance, even if it is attached
	 * again.
	 */
	boolean loaded = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view tree is built once and returned again on later calls, so click listeners, the
		// user header and the receiver are set up once per instance.
		if(contentView == null){
			contentView = (ViewGroup) inflater.inflate(R.layout.fragment_received_packet, container, false);
			contentPanel = contentView.findViewById(R.id.contentPanel);
			figureView = (ImageView)contentView.findViewById(R.id.riv_figure);
			totalAmountView = (TextView)contentView.findViewById(R.id.tv_totalAmount);
			nicknameView = (TextView)contentView.findViewById(R.id.tv_nickname);
			totalCountView = (TextView)contentView.findViewById(R.id.tv_totalCount);
			validCountView = (TextView)contentView.findViewById(R.id.tv_validCount);
			sendButton = (Button)contentView.findViewById(R.id.btn_send_packet);
			requestButton = (Button)contentView.findViewById(R.id.btn_request_packet);
			totalAmountContainer = contentView.findViewById(R.id.ll_totalAmount_container);
			packetCountContainer = contentView.findViewById(R.id.rl_packet_count_container);
			newPacketBadgeView = (TextView)contentView.findViewById(R.id.tv_new_packet_badgeNumber);
			
			totalAmountContainer.setOnClickListener(this);
			packetCountContainer.setOnClickListener(this);
			sendButton.setOnClickListener(this);
			requestButton.setOnClickListener(this);

			user = UserManager.getLoggedInUser(getActivity());
			// With no logged-in user, the figure and nickname keep the layout's defaults.
			if(user != null) {
				ViewUtils.setUserFigure(user, figureView);
				nicknameView.setText(user.nickname + "共跑出");
			}
			// Hidden until loadReceivedTotal succeeds, so the layout's placeholder numbers never
			// show.
			contentPanel.setVisibility(View.GONE);
			
			messageRemindReceiver = new MainService.MessageRemindChangedReceiver(getActivity());
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("BROADCAST_MESSAGE_REMIND_CHANGED");
			getActivity().registerReceiver(messageRemindReceiver, intentFilter);
			messageRemindReceiver.setListener(this);
		}
		Logger.log("ReceivedPacket", "onCreateView");
		return contentView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// loaded is set right after the call, so re-attaching this instance does not fetch again;
		// any later fetch comes from the error view's retry.
		if(!loaded){
			loadReceivedTotal();
			loaded = true;
		}
		super.onAttach(activity);
	}
	
	private void loadReceivedTotal(){
		// The wait dialog is handed to the callback rather than closed here.
		final Dialog progressDialog = DialogUtils.showWaitDialog(getActivity());
		ApiClient.get(getActivity(), "/packet/receivedTotal", null,
				new ApiClient.DefaultCallback(getActivity(), progressDialog){
			@Override
			public void onSuccess(ApiResponse apiResponse) {
				// apiResponse.data is parsed into PacketReceivedTotalResult. The amount goes
				// through formatDecimal with 2, and both counts are shown as plain integers.
				PacketReceivedTotalResult result = GsonFactory.createGson()
						.fromJson(apiResponse.data, PacketReceivedTotalResult.class);
				totalAmountView.setText(StringUtils.formatDecimal(result.amount, 2));
				totalCountView.setText(String.valueOf(result.totalCount));
				validCountView.setText(String.valueOf(result.validCount));
				// A successful retry hides the error view left by an earlier failure and reveals
				// the panel.
				if(networkError != null) networkError.setVisibility(View.GONE);
				contentPanel.setVisibility(View.VISIBLE);
			}
			@Override
			public void onError(String error) {
				// The base callback's own error handling runs first. The error view is created and
				// added only on the first failure; later failures do not add another.
				super.onError(error);
				if(networkError == null){
					networkError = new NetworkError(ReceivedPacketSummaryFragment.this.getActivity());
					contentView.addView(networkError);
					networkError.setOnRetryListener(new NetworkError.OnRetryListener(){
						@Override
						public void onRetry(NetworkError networkError) {
							// A retry reruns the whole fetch, including a new wait dialog.
							loadReceivedTotal();
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		Logger.log("ReceivedPacket", "onDestroy");
		if(messageRemindReceiver != null){
			getActivity().unregisterReceiver(messageRemindReceiver);
			// Cleared after unregistering, so this branch never unregisters the same receiver
			// twice.
			messageRemindReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Send and request open their own screens. Both the amount panel and the count panel open
		// the received-packet list.
		if(view.getId() == R.id.btn_send_packet){
			startActivity(new Intent(getActivity(), SelectPacketTypeActivity.class));
		}else if(view.getId() == R.id.btn_request_packet){
			startActivity(new Intent(getActivity(), RequestPacketActivity.class));
		}else if(view.getId() == R.id.ll_totalAmount_container 
				|| view.getId() == R.id.rl_packet_count_container){
			startActivity(new Intent(getActivity(), ReceivedPacketListActivity.class));
		}
	}

	@Override
	public void onRemindChanged(MessageRemind remind) {
		// Only the badge is updated from remind.newPackets; the remind itself is not kept.
		ViewUtils.setBadgeNumber(newPacketBadgeView, remind.newPackets);
	}

}
