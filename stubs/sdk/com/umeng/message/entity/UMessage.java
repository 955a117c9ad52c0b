// Stand-in for the Umeng push message: extra holds the message's extras, title its title.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
	public Map<String, String> extra;
	public String title;
}
