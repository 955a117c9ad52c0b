package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends ListResult so its raw JSON list can be read as FundRecordResult rows.
 */
public class FundRecordListResult extends ListResult{
    /**
     * Builds a Gson from GsonFactory and decodes list through a TypeToken on every call; a null
     * list gives null.
     */
    public List<FundRecordResult> getRecords(){
        Gson gson = GsonFactory.createGson();
        Type type = new TypeToken<ArrayList<FundRecordResult>>(){}.getType();
        return gson.fromJson(this.list, type);
    }
}
