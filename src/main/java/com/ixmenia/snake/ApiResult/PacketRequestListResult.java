package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds pages of packet requests, whose raw JSON sits in a field named friends; getRequests
 * decodes that field into PacketRequestResult objects.
 */
public class PacketRequestListResult {
    public JsonElement friends;
    public boolean hasMore;

    /**
     * Decodes friends afresh on every call; a null friends element gives null.
     */
    public List<PacketRequestResult> getRequests() {
        Gson gson = GsonFactory.createGson();
        Type type = new TypeToken<ArrayList<PacketRequestResult>>() {
        }.getType();
        return gson.fromJson(friends, type);
    }
}
