/*
 * Returns a two-element array holding a name's full pinyin spelling and its initials. Both
 * elements equal the input when PinyinHelper is unavailable or finds no tokens.
 */
package com.ixmenia.utils;

import java.util.ArrayList;

public class PinyinConverter {
	public static String[] convertToPinyin(String name) {
		String pin = name;
		String letter = name;
		PinyinHelper util = PinyinHelper.getInstance();
		if (util.isAvailable()) {
			ArrayList<PinyinHelper.Token> result = util.tokenize(name);
			if (result == null || result.size() == 0) {
			} else {
				StringBuffer pinyin = new StringBuffer();
				StringBuffer letterPinyin = new StringBuffer();
				for (PinyinHelper.Token item : result) {
					// PINYIN: the token was converted to pinyin
					if (item.type == PinyinHelper.PINYIN) {
						pinyin.append(item.target);
						// Only converted tokens are cut to their first letter, so targets zhang
						// and san give zhangsan and zs. Other text is copied whole into both
						// strings.
						letterPinyin.append(item.target.charAt(0));
					} else {
						pinyin.append(item.source);
						letterPinyin.append(item.source);
					}
				}
				pin = pinyin.toString();
				letter = letterPinyin.toString();
			}
		}
		return new String[]{pin, letter};
	}
}
