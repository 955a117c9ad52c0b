// Stand-in for the Umeng push message (name as the code uses it): u holds the extras, g the title.
package com.umeng.message.a;

import java.util.Map;

public class a_2 {
	public Map<String, String> u;
	public String g;
}
