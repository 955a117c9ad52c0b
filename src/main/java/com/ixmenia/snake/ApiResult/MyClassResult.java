package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a historyCount plus a raw JSON list of classes for getClasses to decode; it does not
 * extend ListResult, so it has no hasMore flag.
 */
public class MyClassResult {
    public int historyCount;
    public JsonElement list;
    /**
     * Decodes list into ClassResult objects afresh on each call; a null list gives null.
     */
    public List<ClassResult> getClasses(){
        Gson gson = GsonFactory.createGson();
        Type type = new TypeToken<ArrayList<ClassResult>>(){}.getType();
        return gson.fromJson(this.list, type);
    }


}
