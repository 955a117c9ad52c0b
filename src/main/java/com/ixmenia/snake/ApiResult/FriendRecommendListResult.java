package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends ListResult so its raw JSON list can be read as FriendRecommendResult objects.
 */
public class FriendRecommendListResult extends ListResult{
    /**
     * Builds a Gson from GsonFactory and decodes list through a TypeToken on every call, parsing
     * again each time; a null list gives null.
     */
    public List<FriendRecommendResult> getFriends(){
        Gson gson = GsonFactory.createGson();
        Type type = new TypeToken<ArrayList<FriendRecommendResult>>(){}.getType();
        return gson.fromJson(this.list, type);
    }
}
