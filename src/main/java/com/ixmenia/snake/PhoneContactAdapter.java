/*
 * Loads the device's phone contacts as rows for an invite list, grouped under letter headers taken
 * from each name's pinyin initial. Each row's invite button opens an SMS composer to that number
 * with the share text as the body. loadContacts must run before the other methods, since contacts
 * and allContacts are null until then. setFriends then drops contacts whose number matches a
 * friend's phone. The SectionIndexer methods use a letter's character code as its section number
 * to decide which rows show a header.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixmenia.snake.ApiResult.PhoneContactFriendResult;
import com.ixmenia.snake.entities.PhoneContact;
import com.ixmenia.utils.PinyinConverter;
import com.ixmenia.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneContactAdapter extends BaseAdapter implements SectionIndexer {
	
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Null until loadContacts runs; getCount, getItem and the section lookups all read it.
	 */
	private List<PhoneContact> contacts = null;
	private List<PhoneContactFriendResult> friends;
	private List<PhoneContact> allContacts = null;
    private String shareText;
    /**
     * The column order fixes the cursor indexes used in loadContacts: 0 is the name, 1 the number,
     * 2 the photo id, 3 the contact id.
     */
    private static final String[] PROJECTION = new String[] { 
    	Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID, Phone.CONTACT_ID };

    public List<PhoneContact> getAllContacts() {
		return allContacts;
	}

	/**
	 * Matching is exact string equality on the phone, so a number formatted differently from the
	 * friend's phone stays listed. Contacts with a null phone are removed too. The walk goes from
	 * the end so remove(i) never shifts entries not yet visited. It removes from the current
	 * contacts, which is the same list as allContacts unless a filter is active.
	 */
	public void setFriends(List<PhoneContactFriendResult> friends) {
		this.friends = friends;
		Map<String, PhoneContactFriendResult> phones = new HashMap<String, PhoneContactFriendResult>();
		for(PhoneContactFriendResult friend : friends){
			phones.put(friend.phone, friend);
		}
		for(int i = contacts.size() - 1; i >= 0; i--){
			PhoneContact contact = contacts.get(i);
			if (contact.phone == null){
				contacts.remove(i);
			}else if(phones.containsKey(contact.phone)){
				contacts.remove(i);
			}
		}
	}

	public PhoneContactAdapter(Context context, String shareText) {
		this.context = context;
		this.shareText = shareText;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	public void loadContacts(Context context){
		contacts = new ArrayList<PhoneContact>();
		allContacts = contacts;
        // Rows come ordered by sort_key with localized collation. Headers appear only at a
        // letter's first row, so the list reads as grouped only when like initials sit together.
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, null, null,"sort_key COLLATE LOCALIZED asc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String phone = cursor.getString(1);
                // Rows without a number are skipped, so every loaded contact has a phone.
                if(TextUtils.isEmpty(phone)) continue;
                String name = cursor.getString(0);
                Long contactId = cursor.getLong(3);
                Long photoid = cursor.getLong(2);
                if (photoid > 0) {
                	// the photo itself is not loaded here
                }
                PhoneContact contact = new PhoneContact();
    			contact.name = name;
    			contact.phone = phone;
    			contact.photoId = photoid;
    			contact.id = contactId;
    			
    			String[] pinyinAndInitials = PinyinConverter.convertToPinyin(contact.name);
    			contact.pinyin = pinyinAndInitials[0];
    			contact.pinyi_firstWorld = pinyinAndInitials[1];
                
    			// sortLetters is the upper-cased first initial when it is A to Z, else "#". For
    			// example, initials "zs" give "Z", and initials starting with a digit give "#".
    			// Empty initials leave sortString empty, which also gives "#".
    			String sortString = "";
    			if(!StringUtils.isEmpty(contact.pinyi_firstWorld)){
    				sortString = contact.pinyi_firstWorld.substring(0, 1).toUpperCase();
    			}
    			if(sortString.matches("[A-Z]")){
    				contact.sortLetters = sortString.toUpperCase();
    			}else{
    				contact.sortLetters = "#";
    			}
    			contacts.add(contact);
            }
            cursor.close();
        }
	}
	
    /**
     * Same matching as the other adapter's filter but without a nickname field: name, then pinyin,
     * then initials, each case-insensitive. A null text changes nothing.
     */
    public void filter(String text){
    	if(text != null){
    		text = text.toLowerCase();
    		contacts = new ArrayList<PhoneContact>();
    		for(PhoneContact contact : allContacts) {
    			if(contact.name != null && contact.name.toLowerCase().contains(text)){
    				contacts.add(contact);
    			}else if(contact.pinyin != null && contact.pinyin.toLowerCase().contains(text)){
    				contacts.add(contact);
    			}else if(contact.pinyi_firstWorld != null && contact.pinyi_firstWorld.toLowerCase().contains(text)){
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
		PhoneContact contact = contacts.get(i);
		return contact != null ? contact.id : 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (view != null && view.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) view.getTag();
		}
		if(holder == null){
			view = inflater.inflate(R.layout.activity_add_phonecontact_friend_invite_listitem, null);
			holder = new ViewHolder();
			holder.catalogView = (TextView)view.findViewById(R.id.tv_catalog);
			holder.nameView = (TextView)view.findViewById(R.id.tv_name);
			holder.inviteButton = (Button)view.findViewById(R.id.btn_invite);
			view.setTag(holder);
		}
		
		if(this.contacts != null){
			final PhoneContact contact = this.contacts.get(i);
			// A header shows only on the first row of its letter. For example, sortLetters "B"
			// gives section 66, and getPositionForSection(66) returns the first row starting with
			// B, so only that row's i matches.
			int section = getSectionForPosition(i);
			if(i == getPositionForSection(section)){
				holder.catalogView.setVisibility(View.VISIBLE);
				holder.catalogView.setText(contact.sortLetters);
			}else{
				holder.catalogView.setVisibility(View.GONE);
			}
			
			holder.nameView.setText(contact.name);
			holder.inviteButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// With an empty shareText the button does nothing. Otherwise the smsto: URI
					// plus the sms_body extra opens a messaging app addressed to the contact with
					// the text filled in.
					if(!StringUtils.isEmpty(shareText)){
						Uri smsToUri = Uri.parse("smsto:" + contact.phone);
						Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
	                    intent.putExtra("sms_body", shareText);
	                    context.startActivity( intent );
					}
				}
			});
		}
		
		return view;
	}
	
	class ViewHolder {
		TextView catalogView;
		TextView nameView;
		Button inviteButton;
	}

	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
	    for (int i = 0; i < getCount(); i++) {
	    	PhoneContact contact = contacts.get(i);
	    	if(contact == null || StringUtils.isEmpty(contact.sortLetters)) continue;
	        String sortStr = contact.sortLetters;
	        if (sortStr.toUpperCase().charAt(0) == sectionIndex) {
	            return i;
	        }
	    }
	    return -1;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		// The section is the code of the first letter, so "#" gives 35 and "A" gives 65. A null
		// contact or empty letters gives -1.
		PhoneContact contact = contacts.get(position);
        return contact != null && !StringUtils.isEmpty(contact.sortLetters) 
        		? contact.sortLetters.charAt(0) : -1;
	}
	
}
