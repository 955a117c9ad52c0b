package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds pages of packet runners as raw JSON in runners; getList decodes them into
 * PacketRunnerResult objects for RunnerAdapter.
 */
public class PacketRunnerListResult {
    public JsonElement runners;
    public boolean hasMore;

    /**
     * Parses runners again on each call through a TypeToken; a null runners element gives null.
     */
    public List<PacketRunnerResult> getList() {
        Gson gson = GsonFactory.createGson();
        Type type = new TypeToken<ArrayList<PacketRunnerResult>>() {
        }.getType();
        return gson.fromJson(runners, type);
    }
}
