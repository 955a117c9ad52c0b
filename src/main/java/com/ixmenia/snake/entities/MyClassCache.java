/*
 * Caches a user's class list as one JSON string column in ORMLite, alongside a history count and
 * the owning user. getClasses turns that string back into ClassResult objects on every call.
 */
package com.ixmenia.snake.entities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.ixmenia.snake.ApiResult.ClassResult;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MyClassCache extends EntityBase {

    @DatabaseField
    public int historyCount;

    @DatabaseField
    public String list;

    @DatabaseField
    public Long userId;

    /**
     * Builds a fresh Gson from GsonFactory and a TypeToken for ArrayList<ClassResult> each time;
     * unlike SportsRoute.deserializeKms there is no catch, so malformed JSON in list reaches the
     * caller as Gson's exception.
     */
    public List<ClassResult> getClasses() {
        Gson gson = GsonFactory.createGson();
        Type objectType = new TypeToken<ArrayList<ClassResult>>() {
        }.getType();

        return gson.fromJson(list, objectType);
    }

}
