/*
 * Shared base for the entity DAOs. It gets OrmLite's Dao for the subclass's entity type from the
 * helper and keeps it. It also gives subclasses the context used for looking up the logged-in
 * user.
 */
package com.ixmenia.snake.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.lang.reflect.ParameterizedType;
import java.sql.SQLException;

public abstract class DaoBase<T> {
    /**
     * Package-private so the other DAOs in this package can reach the helper.
     */
    AppDatabaseHelper helper;
    protected Dao<T, Long> dao;

    public DaoBase(AppDatabaseHelper helper) {
        this.helper = helper;
        try {
            // The entity class is taken from the subclass's generic argument.
            dao = helper.getDao((Class<T>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
        } catch (SQLException e) {
            // If getDao fails, dao stays null and every later call through getBuildInDao gets
            // null.
            e.printStackTrace();
        }
    }

    public Context getContext() {
        return helper.getContext();
    }

    public Dao<T, Long> getBuildInDao() {
        return dao;
    }

    /**
     * Never throws. On a SQLException it returns a status with created and updated both false and
     * 0 rows changed, so callers must check the status to notice a failure.
     */
    public Dao.CreateOrUpdateStatus createOrUpdate(T data) {
        Dao.CreateOrUpdateStatus createOrUpdateStatus = null;
        try {
            createOrUpdateStatus = getBuildInDao().createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
            createOrUpdateStatus = new Dao.CreateOrUpdateStatus(false, false, 0);
        }
        return createOrUpdateStatus;
    }
}
