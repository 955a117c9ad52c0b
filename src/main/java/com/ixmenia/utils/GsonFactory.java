/*
 * Builds a Gson that reads and writes Date fields in the yyyy-MM-dd HH:mm:ss pattern.
 */
package com.ixmenia.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {
	public static Gson createGson() {
		return new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss")
				.create();
	}
}
