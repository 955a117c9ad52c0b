/*
 * Add-friends screen with two entries: share an invitation link to WeChat, or find friends from
 * the phone book. The invitation is first read from the local database, then refreshed from the
 * server and saved back. Finding phone-book friends needs a bound phone number. Without one, the
 * user is sent to BindPhoneActivity, and the search is retried once that screen returns RESULT_OK.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.InvitationContentDao;
import com.ixmenia.snake.entities.InvitationContent;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.snake.wxapi.WxShareUtils;
import com.ixmenia.utils.StringUtils;

public class AddFriendActivity extends AppCompatActivityBase implements View.OnClickListener {
	private View phoneBookRow;
	private View weixinRow;
	
	private InvitationContentDao invitationDao;
	private InvitationContent invitation;
	
	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}
	@Override
	protected void initView(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_add_friend);

		phoneBookRow = findViewById(R.id.rl_add_phonebook_friends);
		weixinRow = findViewById(R.id.rl_add_weixin_friends);
		phoneBookRow.setOnClickListener(this);
		weixinRow.setOnClickListener(this);
		
		invitationDao = AppDatabaseHelper.getInstance(this).getInvitationContentDao();
		// May be null until the server reply arrives; shareWeixin then does nothing.
		invitation = invitationDao.getInvitation();
		
		ApiClient.get(this, "/friend/invitationContent",null, new ApiClient.DefaultCallback(this){
			@Override
			public void onSuccess(ApiResponse response) {
				// Overwrites the cached copy, so a tap after this reply shares the newest content.
				invitation = new Gson().fromJson(response.data, InvitationContent.class);
				invitationDao.saveInvitation(invitation);
			}
		});
	}
	
	
	private void shareWeixin(){
		if(invitation != null){
			WxShareUtils.shareWebpage(this, 0, invitation.wxShareUrl, invitation.wxShareTitle, invitation.wxShareDesc, invitation.wxShareLogo);
		}
	}
	
	private void addPhoneFriends(){
		User user = UserManager.getLoggedInUser(this);
		if(user!=null){
			if(StringUtils.isPhoneNumber(user.phone)){
				// Request code 1; its result code 98 is passed on to this activity's caller.
				startActivityForResult(new Intent(this, AddPhoneContactFriendActivity.class), 1);
			}else{
				//假如没有输入手机号码，则转到绑定页面
				Intent intent = new Intent(this, BindPhoneActivity.class);
				intent.putExtra("INTENT_EXTRA_TITLE", "添加通讯录好友");
				intent.putExtra("INTENT_EXTRA_TIP", "我们会根据您的手机号帮您找到通讯录中使用壹步的好友，但不会泄漏您通讯录中的任何资料");
				// Request code 3: on RESULT_OK, addPhoneFriends runs again and checks the number
				// once more.
				startActivityForResult(intent, 3);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.rl_add_phonebook_friends){
			addPhoneFriends();
		}else if(v.getId()==R.id.rl_add_weixin_friends){
			shareWeixin();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1){
			if(resultCode==98){
				// Any other result from the contact screen sets no result here.
				setResult(98);
			}
		}else if(requestCode==3 && resultCode == RESULT_OK){
			//绑定手机号成功
			addPhoneFriends();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

}
