/*
 * Looks up stored User rows either by most recent activeTime or by token, returning null when none
 * matches or the query fails.
 */
package com.ixmenia.snake.db;

import com.ixmenia.snake.entities.User;

import java.sql.SQLException;

public class UserDao extends DaoBase<User> {
    public UserDao(AppDatabaseHelper helper) {
        super(helper);
    }

    public User getLatestUser() {
        User user = null;
        try {
            // Sorting activeTime in descending order makes the first row the user who was active
            // most recently.
            user = dao.queryBuilder().orderBy("activeTime", false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    public User getUserByToken(String token) {
        User user = null;
        try {
            user = dao.queryBuilder().where().eq("token", token).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return user;
    }
}
