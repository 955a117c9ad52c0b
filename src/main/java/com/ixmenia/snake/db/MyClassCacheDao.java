package com.ixmenia.snake.db;

import com.ixmenia.snake.entities.MyClassCache;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;

import java.sql.SQLException;

public class MyClassCacheDao extends DaoBase<MyClassCache> {
    public MyClassCacheDao(AppDatabaseHelper helper) {
        super(helper);
    }

    public MyClassCache getCache() {
        MyClassCache cache = null;
        User user = UserManager.getLoggedInUser(getContext());
        if (user != null) {
            try {
                cache = getBuildInDao().queryBuilder().where().eq("userId", user.id).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return cache;
    }

    /**
     * Unlike the other per-user DAOs, this saves even when logged out, keeping whatever userId the
     * cache holds. It never copies an existing row's _id.
     */
    public void saveCache(MyClassCache cache) {
        User user = UserManager.getLoggedInUser(getContext());
        if (user != null) {
            cache.userId = user.id;
        }
        createOrUpdate(cache);
    }
}
