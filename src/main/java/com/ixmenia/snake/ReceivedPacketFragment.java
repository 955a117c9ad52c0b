/*
 * Hosts the packet screen. It swaps a received-summary child and a sent child into content_frame,
 * switched by two buttons on the main activity's packet toolbar. It also adds a packet-request
 * menu item whose badge shows the pending request count. A remind broadcast receiver is registered
 * when the view is first built and unregistered in onDestroy. Each remind change stores the new
 * value and invalidates the options menu so the badge is redrawn. Child fragments are created
 * lazily and reused on later switches.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixmenia.snake.entities.MessageRemind;
import com.ixmenia.utils.ViewUtils;

public class ReceivedPacketFragment extends BaseFragment implements View.OnClickListener, MainService.MessageRemindListener {
	
	private View rootView;
	private Button receivedButton;
	private Button sentButton;
	private ReceivedPacketSummaryFragment receivedFragment;
	private SentPacketFragment sentFragment;
	private MainService.MessageRemindChangedReceiver messageRemindReceiver;
	private MainActivity activity;
	private MessageRemind messageRemind;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is built once per instance and reused, so the receiver is registered once
		// and the single unregister in onDestroy balances it.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_packet, container, false);
			
			messageRemindReceiver = new MainService.MessageRemindChangedReceiver(getActivity());
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("BROADCAST_MESSAGE_REMIND_CHANGED");
			getActivity().registerReceiver(messageRemindReceiver, intentFilter);
			messageRemindReceiver.setListener(this);
		}
		return rootView;
	}
	
	@Override
	protected void onVisible() {
		super.onVisible();
		
		// The summary child is created and shown on first visibility; later visits keep whichever
		// child the buttons last chose.
		if(receivedFragment == null){
			receivedFragment = new ReceivedPacketSummaryFragment();
			getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, receivedFragment)
				.commit();
		}

		// Toolbar buttons are wired once. If getPacketToolbar returns null the buttons stay null, and
		// onClick is never reached because nothing else registers this listener.
		if(activity == null){
			// The cast requires the host to be MainActivity. Once activity is non-null, the
			// toolbar wiring counts as done and onRemindChanged can invalidate the menu.
			activity = (MainActivity)getActivity();
			Toolbar packetToolbar = activity.getPacketToolbar();
			if(packetToolbar != null){
				receivedButton = (Button)packetToolbar.findViewById(R.id.btn_received_packet);
				sentButton = (Button)packetToolbar.findViewById(R.id.btn_sent_packet);
				// The received tab starts selected, matching the first child shown above.
				receivedButton.setSelected(true);
				receivedButton.setOnClickListener(this);
				sentButton.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onClick(View view) {
		// Selection is set on both buttons so exactly one looks chosen. This branch reuses
		// receivedFragment, which onVisible creates before the buttons get this listener.
		if(view.getId() == R.id.btn_received_packet){
			receivedButton.setSelected(true);
			sentButton.setSelected(false);
			getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, receivedFragment)
				.commit();
		}else if(view.getId() == R.id.btn_sent_packet){
			receivedButton.setSelected(false);
			sentButton.setSelected(true);
			// The sent child is made on the first tap and reused after that.
			if(sentFragment == null) sentFragment = new SentPacketFragment();
			getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, sentFragment)
				.commit();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_packet, menu);
		
		final MenuItem requestItem = menu.findItem(R.id.action_packet_request);
		// Until the first remind arrives, the badge count is 0.
		ViewUtils.setMenuBadge(requestItem, R.drawable.abc_ic_packet_request_selector, 
				messageRemind != null ? messageRemind.packetRequests : 0);
		
		// A click on an item's action view does not call onOptionsItemSelected by itself, so the
		// click is forwarded by hand to reach the same handling.
		requestItem.getActionView().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onOptionsItemSelected(requestItem);
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_packet_request){
			startActivity(new Intent(getActivity(), 
					PacketRequestListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		if(messageRemindReceiver != null){
			getActivity().unregisterReceiver(messageRemindReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onRemindChanged(MessageRemind remind) {
		// The remind is stored before invalidating, so the rebuilt menu reads the new
		// packetRequests count. Before onVisible has set activity, only the stored value changes,
		// and the next menu build picks it up.
		messageRemind = remind;
		if(activity != null) activity.invalidateOptionsMenu();
	}

}
