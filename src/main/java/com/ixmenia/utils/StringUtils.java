/*
 * Static string helpers for checks, hashing, number and date formatting, character-width
 * conversion and relative times. Most of them return an empty or unchanged string instead of
 * throwing on null or unsuitable input.
 */
package com.ixmenia.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/** Static helper methods for String objects. */

public final class StringUtils
{
	/** Return true if the specified CharSequence has zero length. */
	public static boolean isEmpty(CharSequence str)
	{
		if (str == null)
		{
			return true;
		}
		return str.length() == 0;
	}

	public static Boolean isBlank(String str) {
		if (isEmpty(str))
		{
			return true;
		}
		return str.trim().length() == 0;
	}

	public static boolean isPhoneNumber(CharSequence number)
	{
		if(isEmpty(number)){
			return false;
		}
		// Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits.
		return Pattern.matches("^[1][3456789][0-9]{9}$",number);
	}

	public static String md5(String data) {
		String result = "";
		try {
			result = digest(data, "MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String digest(String data, String algorithm)
			throws NoSuchAlgorithmException {
		MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
		// getBytes uses the platform default charset, so non-ASCII input is hashed as that charset
		// encodes it.
		messageDigest.update(data.getBytes());
		byte[] hash = messageDigest.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			// Masking with 0xFF turns the signed byte into 0 to 255. The zero padding keeps two
			// digits per byte, so 0x0A becomes 0a.
			String hex = Integer.toHexString(0xFF & hash[i]);
			if (hex.length() < 2)
				hexString.append(0);
			hexString.append(hex);
		}
		return hexString.toString();
	}

	public static String formatTwoDecimals(double v) {
		return new DecimalFormat("0.00").format(v);
	}

	public static String formatDouble(String format, double v) {
		// The number is formatted first, so format must take a string argument;
		// formatDouble("Total: %s", 3.456) gives "Total: 3.46".
		return String.format(format, formatTwoDecimals(v));
	}

	public static String stripTrailingZeros(double v) {
		String str = String.valueOf(v);
		// The dot check keeps the zeros of a whole number from being stripped. 2.0 first loses its
		// trailing zero, then its dot, giving 2.
		if (str.indexOf(".") > 0) {
			str = str.replaceAll("0+?$", "");// 去掉多余的0
			str = str.replaceAll("[.]$", "");// 如最后一位是.则去掉
		}
		return str;
	}

	public static String formatDecimal(double d, int decimalPlaces) {
		return formatDecimalTrimmed(d, decimalPlaces, false);
	}

	public static String formatDecimalTrimmed(double d, int decimalPlaces,
			boolean trim) {
		BigDecimal b = new BigDecimal(Double.toString(d));
		// RoundingMode.DOWN truncates toward zero: with two places, 3.789 gives 3.78 and -3.789
		// gives -3.78. Without trim, 3.7 keeps the scale and prints as 3.70.
		BigDecimal bb = b.setScale(decimalPlaces, RoundingMode.DOWN);
		return trim ? stripTrailingZeros(bb.doubleValue()) : String
				.valueOf(bb);
	}

	public static String toHalfWidth(String v) {
		char[] c = v.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) // 全角空格
			{
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375) // 其他字符半角(英文)
			{
				// Full-width forms from 65281 to 65374 shift down by 65248 into the ASCII range 33
				// to 126, so full-width A at 65313 becomes 65.
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	public static String timeAgo(Date date) {
		if (date == null) {
			return "";
		}
		Date now = new Date();

		// Taking the absolute difference makes future dates read like past ones.
		long time = Math.abs(now.getTime() - date.getTime());

		if (time < 60 * 1000) {
			return "刚刚";
		} else if (time >= 60 * 1000 && time < 60 * 60 * 1000) {
			time = time / (60 * 1000);
			return time + "分钟前";
		} else if (time >= 60 * 60 * 1000 && time < 24 * 60 * 60 * 1000) {
			time = time / (60 * 60 * 1000);
			return time + "小时前";
		} else {
			// Whole days under 7 show as days, and longer spans as whole weeks; 10 days gives 1周前
			// because 10/7 is 1.
			time = time / (60 * 60 * 1000 * 24);
			if( time < 7 ) return time + "天前";
			return time/7+"周前";
		}
	}

	public static String maskPhoneNumber(String phoneNumber) {
		if (!isPhoneNumber(phoneNumber)) {
			return phoneNumber;
		}
		// Only values that pass isPhoneNumber get here, so both substrings fit; a
		// 13812345678-shaped number becomes 138****5678.
		String head = phoneNumber.substring(0, 3);
		String tail = phoneNumber.substring(phoneNumber.length() - 4);
		return head + "****" + tail;
	}

	public static String formatDate(String format, Date date) {
		if( date == null )
		{
			return "";
		}

		return new SimpleDateFormat(format, Locale.getDefault()).format(date);
	}
	
	public static String generateUuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
