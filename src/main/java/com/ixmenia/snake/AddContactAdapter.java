/*
 * Backs a list of phone-contact friend results. Each row shows a figure image, the nickname and
 * the contact name, plus either an add button or a status label. setContacts stores one list as
 * both the full and the shown list, and fills each entry's pinyin fields. filter searches those
 * fields, the name and the nickname to build a narrower shown list, and resetFilter points it back
 * at the full list. Taps on an add button go to the one registered OnAddClickListener.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.ApiResult.PhoneContactFriendResult;
import com.ixmenia.utils.PinyinConverter;

import java.util.ArrayList;
import java.util.List;

public class AddContactAdapter extends BaseAdapter {

	/**
	 * What the list shows. It starts as an empty list, so getCount returns 0 before setContacts is
	 * called.
	 */
	private List<PhoneContactFriendResult> contacts = new ArrayList<PhoneContactFriendResult>();
	/**
	 * The unfiltered source. Both fields refer to the same list until filter replaces contacts
	 * with a new one.
	 */
	private List<PhoneContactFriendResult> allContacts = contacts;
	private Context context;
	private LayoutInflater inflater;
	private OnAddClickListener listener;
	
	public AddContactAdapter(Context context){
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	public interface OnAddClickListener {
        void onAddClick(PhoneContactFriendResult result);
	}
	
	public void setOnAddClickListener(OnAddClickListener listener){
		this.listener = listener;
	}
	
    /**
     * Keeps the caller's list by reference, so both fields point at it. Each contact gets pinyin
     * from element 0 and initials from element 1 of the converter's result, which filter can then
     * match on.
     */
    public void setContacts(List<PhoneContactFriendResult> contacts){
    	this.contacts = contacts;
    	this.allContacts = contacts;
    	for(PhoneContactFriendResult contact : contacts){
    		String[] pinyinAndInitials = PinyinConverter.convertToPinyin(contact.name);
			contact.pinyin = pinyinAndInitials[0];
			contact.pinyi_firstWorld = pinyinAndInitials[1];
    	}
    }
    
    /**
     * A null text leaves the shown list as it is. Matching is a case-insensitive substring test on
     * name, then pinyin, then initials, then nickname. The else-if chain adds a contact once even
     * when several fields match. For example "Li" becomes "li" and matches a contact whose pinyin
     * contains "li" even when its name does not.
     */
    public void filter(String text){
    	if(text != null){
    		text = text.toLowerCase();
    		// A fresh list is built, so allContacts keeps every entry.
    		contacts = new ArrayList<PhoneContactFriendResult>();
    		for(PhoneContactFriendResult contact : allContacts) {
    			if(contact.name != null && contact.name.toLowerCase().contains(text)){
    				contacts.add(contact);
    			}else if(contact.pinyin != null && contact.pinyin.toLowerCase().contains(text)){
    				contacts.add(contact);
    			}else if(contact.pinyi_firstWorld != null && contact.pinyi_firstWorld.toLowerCase().contains(text)){
    				contacts.add(contact);
    			}else if(contact.nickname != null && contact.nickname.toLowerCase().contains(text)){
    				contacts.add(contact);
    			}
    		}
    		this.notifyDataSetChanged();
    	}
    }
    
    public void resetFilter(){
    	contacts = allContacts;
		this.notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int i) {
		return contacts.get(i);
	}

	@Override
	public long getItemId(int i) {
		PhoneContactFriendResult contact = contacts.get(i);
		// A null entry reports id 0 instead of reading its id.
		return contact != null ? contact.id : 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		// The recycled row is reused only when it carries this adapter's holder; otherwise a new
		// row is inflated.
		if (view != null && view.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) view.getTag();
		}
		if(holder == null){
			view = inflater.inflate(R.layout.activity_add_phonecontact_friend_listitem, null);
			holder = new ViewHolder();
			holder.nicknameView = (TextView)view.findViewById(R.id.tv_nickname);
			holder.descView = (TextView)view.findViewById(R.id.tv_desc);
			holder.statusView = (TextView)view.findViewById(R.id.tv_status);
			holder.figureView = (ImageView)view.findViewById(R.id.riv_figure);
			holder.addButton = (Button)view.findViewById(R.id.btn_add);
			view.setTag(holder);
		}
		
		final PhoneContactFriendResult contact = this.contacts.get(i);
		ImageView figureView = holder.figureView;
		// The placeholder is set first, so a recycled row does not keep the previous contact's
		// image while loadImage fetches this one's figure.
		figureView.setImageResource(R.mipmap.person_figure);
		ImageManager.instance.loadImage(contact.figure, new ImageViewCallback(figureView));
		holder.nicknameView.setText(contact.nickname);
		// The description is a fixed prefix followed by the contact's address-book name, while the
		// nickname goes in its own view.
		holder.descView.setText("通讯录好友" + contact.name);
		// friend == 1 shows the status label in place of the add button; any other value shows the
		// button.
		if(contact.friend == 1){
			holder.addButton.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.VISIBLE);
		}else{
			holder.addButton.setVisibility(View.VISIBLE);
			holder.statusView.setVisibility(View.GONE);
		}
		// The click listener is replaced on each bind, so a recycled row's button acts on this
		// row's contact. listener is read at click time, so one registered later still receives
		// taps.
		holder.addButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(listener != null) listener.onAddClick(contact);
			}
		});
		
		return view;
	}
	
	class ViewHolder {
		ImageView figureView;
		TextView nicknameView;
		TextView descView;
		TextView statusView;
		Button addButton;
	}

}
