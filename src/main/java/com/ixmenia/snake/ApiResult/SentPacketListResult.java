/*
 * Keeps the packet list as raw JSON and turns it into typed objects only when asked.
 */
package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SentPacketListResult {
	public boolean hasMore;
	public JsonElement packets;

	/**
	 * Each call creates a new Gson, parses packets again and returns a new list. The anonymous
	 * TypeToken subclass keeps the generic element type, so the items come out as
	 * SentPacketDetailsResult rather than as maps. Gson returns null when packets is null.
	 */
	public List<SentPacketDetailsResult> getList() {
		Gson gson = GsonFactory.createGson();
		Type type = new TypeToken<ArrayList<SentPacketDetailsResult>>() {
		}.getType();
		return gson.fromJson(packets, type);
	}
}
