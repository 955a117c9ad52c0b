/*
 * One lazily created instance holds a pinyin4j output format. tokenize walks the input one char at
 * a time: it classifies each char, then either emits a PINYIN token at once or grows the current
 * run, which addRun flushes whenever the type changes. toPinyin is the only call into the library,
 * and it turns a missing reading or a format error into null.
 */
package com.ixmenia.utils;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Splits a name into tokens: each Chinese character becomes its own PINYIN token (lower case, no
 * tone, e.g. "张" gives "zhang"; a character with several readings takes the first); runs of
 * Latin-1 characters and runs of other characters become one LATIN or UNKNOWN token each. The
 * conversion is pinyin4j's.
 */
public class PinyinHelper {
	private static final int LATIN = 1;
	/**
	 * Package-visible, unlike the other two types.
	 */
	static final int PINYIN = 2;
	private static final int UNKNOWN = 3;

	private static PinyinHelper instance;

	/**
	 * Set once in the constructor: lower case, no tone marks, ü written as v.
	 */
	private HanyuPinyinOutputFormat format;

	/** type is 1 (LATIN), 2 (PINYIN: target holds the pinyin) or 3 (UNKNOWN). */
	public static class Token {
		public int type;
		public String source;
		public String target;

		public Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	private PinyinHelper() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * synchronized so that two threads cannot both create an instance.
	 */
	public static synchronized PinyinHelper getInstance() {
		if (instance == null) {
			instance = new PinyinHelper();
		}
		return instance;
	}

	/** True when pinyin4j's table loads and converts a known character. */
	public boolean isAvailable() {
		// Converts one fixed character; null from toPinyin means no usable reading.
		return toPinyin('中') != null;
	}

	/** Null or empty input gives an empty list. */
	public ArrayList<Token> tokenize(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null || input.length() == 0) {
			return tokens;
		}
		StringBuilder run = new StringBuilder();
		int runType = 0;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Chars below 256 are never looked up; they always join a LATIN run.
			String pinyin = c < 256 ? null : toPinyin(c);
			int type = c < 256 ? LATIN : (pinyin != null ? PINYIN : UNKNOWN);
			// A PINYIN char always flushes the run, even after another PINYIN char, because each
			// character is its own token; e.g. "ab张三c" gives LATIN ab, PINYIN zhang, PINYIN san,
			// LATIN c.
			if (type != runType || type == PINYIN) {
				// On the first char runType is 0 and run is empty, so nothing is flushed.
				addRun(tokens, runType, run);
				runType = type;
			}
			if (type == PINYIN) {
				tokens.add(new Token(PINYIN, String.valueOf(c), pinyin));
			} else {
				run.append(c);
			}
		}
		// Flushes the trailing run; after a final PINYIN char the run is empty and nothing is
		// added.
		addRun(tokens, runType, run);
		return tokens;
	}

	private static void addRun(ArrayList<Token> tokens, int type, StringBuilder run) {
		if (run.length() > 0) {
			// source and target are the same text for LATIN and UNKNOWN runs.
			tokens.add(new Token(type, run.toString(), run.toString()));
			// Cleared so the same builder can hold the next run.
			run.setLength(0);
		}
	}

	private String toPinyin(char c) {
		try {
			// Returns every reading; a null or empty array means the char has none.
			String[] readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
			return readings != null && readings.length > 0 ? readings[0] : null;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}
}
