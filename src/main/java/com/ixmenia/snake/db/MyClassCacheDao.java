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
     * cache holds. Copying the stored _id makes createOrUpdate overwrite the user's row instead of
     * adding another.
     */
    public void saveCache(MyClassCache cache) {
        User user = UserManager.getLoggedInUser(getContext());
        if (user != null) {
            MyClassCache oldCache = getCache();
            if (oldCache != null) {
                cache._id = oldCache._id;
            }
            cache.userId = user.id;
        }
        createOrUpdate(cache);
    }
}
