package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds pages of packets tied to runs as raw JSON in packets; getList decodes them into
 * RunPacketDetailsResult objects.
 */
public class RunPacketListResult {
    public JsonElement packets;
    public boolean hasMore;

    /**
     * Parses packets again on each call through a TypeToken; a null packets element gives null.
     */
    public List<RunPacketDetailsResult> getList() {
        Gson gson = GsonFactory.createGson();
        Type type = new TypeToken<ArrayList<RunPacketDetailsResult>>() {
        }.getType();
        return gson.fromJson(packets, type);
    }
}
