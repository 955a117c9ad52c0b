package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds pages of packet applicants as raw JSON in applicants; getList decodes them into
 * PacketRunnerResult, the same type that PacketRunnerListResult produces.
 */
public class PacketApplyerListResult {
    public JsonElement applicants;
    public boolean hasMore;
    /**
     * Parses applicants again on every call; Gson returns null for a null element, so a missing
     * applicants field gives null, not an empty list.
     */
    public List<PacketRunnerResult> getList() {
        Gson gson = GsonFactory.createGson();
        Type type = new TypeToken<ArrayList<PacketRunnerResult>>() {
        }.getType();
        return gson.fromJson(applicants, type);
    }
}
