package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends ListResult so its raw JSON list can be decoded into RunDetailsResult objects and then
 * mapped to SportsRoute entities.
 */
public class RunListResult extends ListResult{
    /**
     * Decodes list afresh on each call; a null list gives null.
     */
    public List<RunDetailsResult> getList(){
        Gson gson = GsonFactory.createGson();
        Type type = new TypeToken<ArrayList<RunDetailsResult>>(){}.getType();
        return gson.fromJson(this.list, type);
    }

    /**
     * Decodes once and converts each item in order through toSportsRoute, so the routes keep the
     * server's order; an empty array gives an empty list, and list must hold an array because the
     * loop needs a non-null result from getList.
     */
    public List<SportsRoute> getSportsRoutes(){
        List<RunDetailsResult> list = getList();
        List<SportsRoute> routes = new ArrayList<>();
        for(RunDetailsResult runDetailsResult: list){
            routes.add(runDetailsResult.toSportsRoute());
        }
        return routes;
    }

}
