package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds pages of received packets as raw JSON in packets; getList decodes them into
 * ReceivedPacketDetailsResult objects.
 */
public class ReceivedPacketListResult {
    public JsonElement packets;
    public boolean hasMore;

    /**
     * Decodes packets afresh on every call through a TypeToken; a null packets element gives null.
     */
    public List<ReceivedPacketDetailsResult> getList() {
        Gson gson = GsonFactory.createGson();
        Type type = new TypeToken<ArrayList<ReceivedPacketDetailsResult>>() {
        }.getType();
        return gson.fromJson(packets, type);
    }
}
