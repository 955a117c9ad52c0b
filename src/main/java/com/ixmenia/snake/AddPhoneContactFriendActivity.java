/*
 * Phone-book friend finder. After a 500 ms delay it loads the device contacts into
 * PhoneContactAdapter and stores them through PhoneContactDao. It then uploads either the full
 * list, when the table was empty, or only the added and removed contacts. The server returns the
 * contacts who use the app; they fill a second list placed as a header above the contact list, and
 * each can be added as a friend. The search box filters both lists, an A–Z side bar jumps to a
 * letter's section, and a successful add sets result 98 for the calling screen.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.PhoneContactFriendResult;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.PhoneContactDao;
import com.ixmenia.snake.entities.InvitationContent;
import com.ixmenia.snake.entities.PhoneContact;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.utils.ViewUtils;
import com.ixmenia.widgets.AZSideBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AddPhoneContactFriendActivity extends AppCompatActivityBase
implements TextWatcher,AddContactAdapter.OnAddClickListener{
	private ListView contactList;
	/**
	 * Lives inside the header view of contactList, so its height is set by hand after each data or
	 * filter change.
	 */
	private ListView friendList;
	private AZSideBar sideBar;
	private TextView letterDialog;
	private TextView tipText;
	private EditText searchInput;
	
	private PhoneContactAdapter contactAdapter;
	private AddContactAdapter friendAdapter;
	
	private PhoneContactDao contactDao;

	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add_phonecontact_friend);
		contactList = (ListView)findViewById(R.id.listView);
		sideBar = (AZSideBar) findViewById(R.id.sidebar);
		letterDialog = (TextView) findViewById(R.id.dialog);
		
		sideBar.setTextView(letterDialog);
		sideBar.setOnTouchingLetterChangedListener(new AZSideBar.OnTouchingLetterChangedListener(){
			@Override
			public void onTouchingLetterChanged(String s) {
				// Only the first character of the touched letter is used. -1 means that section
				// has no contact, so the list does not move. The header rows come before the
				// contacts.
				int position = contactAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					contactList.setSelection(position + contactList.getHeaderViewsCount());
				}
			}
		});
		searchInput = (EditText)findViewById(R.id.et_keyword);
		searchInput.addTextChangedListener(this);
		
		//在ListView上面添加一个View
		View topContainer = LayoutInflater.from(this).inflate(R.layout.activity_add_phonecontact_friend_top, null);
		tipText = (TextView)topContainer.findViewById(R.id.tv_addfriends_tip);
		friendList = (ListView)topContainer.findViewById(R.id.listView);
		
		// The header is added before any adapter is set on contactList; the adapter is set later,
		// in onComplete.
		contactList.addHeaderView(topContainer);
		
		contactDao = AppDatabaseHelper.getInstance(this).getPhoneContactDao();
		
		InvitationContent invitation = AppDatabaseHelper.getInstance(this).getInvitationContentDao().getInvitation();
		// Stays null when no invitation has been cached; the adapter is given it as-is.
		String sms= null;
		if(invitation != null){
			sms = invitation.smsShare;
		}
		contactAdapter = new PhoneContactAdapter(this, sms);
		friendAdapter = new AddContactAdapter(this);
		
		friendAdapter.setOnAddClickListener(this);
		
		//加载当前通信录好友并上传
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				// Read before replaceAll fills the table: an empty table means a first upload, so
				// the full list is sent instead of a diff.
				boolean reloadTable = contactDao.isTableEmpty();
				contactAdapter.loadContacts(AddPhoneContactFriendActivity.this);
				List<PhoneContact> allContacts = contactAdapter.getAllContacts();

				// The added and removed queries in uploadContacts run after this replacement, and
				// rollbackTable is called if the upload fails.
				contactDao.replaceAll(allContacts);
				uploadContacts(allContacts, reloadTable);
			}
		}, 500);
	}
	
	private void uploadContacts(List<PhoneContact> allContacts, boolean reloadTable){
		JsonObject jsonObject = new JsonObject();
		
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// deviceToken carries the same IMEI that DeviceInfo reads.
		jsonObject.addProperty("deviceToken", tm.getDeviceId()); //<uses-permission android:name="android.permission.READ_PHONE_STATE" />
		
		Gson gson = new Gson();
		if(reloadTable){
			// Lists are sent as JSON strings inside the object, not as nested arrays; for example,
			// contacts becomes a string property holding the serialized array.
			String allContactsJson = gson.toJson(allContacts);
			jsonObject.addProperty("contacts", allContactsJson);
		}else{
			List<PhoneContact> newContacts = contactDao.findAddedContacts();
			List<PhoneContact> removedContacts = contactDao.findRemovedContacts();
			
			String addContactsJson = gson.toJson(newContacts);
			String removedContactsJson = gson.toJson(removedContacts);
			jsonObject.addProperty("newContacts", addContactsJson);
			jsonObject.addProperty("removedContacts", removedContactsJson);
		}
		
		final Dialog dialog = DialogUtils.showWaitDialog(this);
		ApiClient.post(this, "/friend/queryByContacts", jsonObject, new ApiClient.DefaultCallback(this, dialog){
			@Override
			public void onSuccess(ApiResponse response) {
				Gson gson = GsonFactory.createGson();
				Type type = new TypeToken<ArrayList<PhoneContactFriendResult>>(){}.getType();
				ArrayList<PhoneContactFriendResult> friends=gson.fromJson(response.data, type);
				// The tip above the matched list shows only when at least one friend came back.
				if(friends.size() == 0){
					tipText.setVisibility(View.GONE);
				}else{
					tipText.setVisibility(View.VISIBLE);
				}
	        	contactAdapter.setFriends(friends);
	        	friendAdapter.setContacts(friends);
	        	friendList.setAdapter(friendAdapter);
				ViewUtils.setListViewHeight(friendList);
			}
			
			@Override
			public void onError(String msg) {
				super.onError(msg);
				// The contact table is rolled back after both a network error and a failed reply.
				contactDao.rollbackTable();
			}
			@Override
			public void onFailed(ApiResponse response) {
				super.onFailed(response);
				contactDao.rollbackTable();
			}
			
			@Override
			public void onComplete(String msg) {
				super.onComplete(msg);
				// The contact list gets its adapter here in onComplete, not right after loading,
				// so it appears only once the request has finished.
				contactList.setAdapter(contactAdapter);
			}
		});
	}
	
	
	@Override
	public void onAddClick(final PhoneContactFriendResult contact) {
		final Dialog d = DialogUtils.showWaitDialog(this);
		
		JsonObject params  = new JsonObject();
		params.addProperty("userId", contact.id);
		
		ApiClient.post(this, "/friend/add", params,  new ApiClient.DefaultCallback(this, d){
			@Override
			public void onSuccess(ApiResponse response) {
				DialogUtils.showToast(AddPhoneContactFriendActivity.this, "添加好友成功");
				// Sets friend to 1 on the clicked item and redraws the list; result 98 is passed
				// back through AddFriendActivity.
				contact.friend = 1;
				friendAdapter.notifyDataSetChanged();
				setResult(98);
			}
		});
	}

	// 搜索框文字变化监听器
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	@Override
	public void afterTextChanged(Editable s) {
		String keyword = s.toString();
		// An empty keyword restores both full lists instead of filtering with an empty string.
		if(StringUtils.isEmpty(keyword)){
			contactAdapter.resetFilter();
			friendAdapter.resetFilter();
		}else{
			contactAdapter.filter(keyword);
			friendAdapter.filter(keyword);
		}
		// Filtering changes the number of matched rows, so the header list's height and the tip's
		// visibility are recomputed from the filtered count.
		ViewUtils.setListViewHeight(friendList);
		if(friendAdapter.getCount()>0){
			tipText.setVisibility(View.VISIBLE);
		}else{
			tipText.setVisibility(View.GONE);
		}
	}

}
