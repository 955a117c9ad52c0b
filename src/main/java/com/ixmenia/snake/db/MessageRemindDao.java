/*
 * Keeps one MessageRemind row for each logged-in user. saveRemind reuses the existing row's _id so
 * the stored settings are overwritten in place.
 */
package com.ixmenia.snake.db;

import com.ixmenia.snake.entities.MessageRemind;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;

import java.sql.SQLException;

public class MessageRemindDao extends DaoBase<MessageRemind> {
    public MessageRemindDao(AppDatabaseHelper helper) {
        super(helper);
    }

    public MessageRemind getRemind() {
        MessageRemind remind = null;
        User user = UserManager.getLoggedInUser(getContext());
        if (user != null) {
            try {
                // Returns null when logged out, when no row exists, or when the query fails.
                remind = getBuildInDao().queryBuilder().where().eq("userId", user.id).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return remind;
    }

    public void saveRemind(MessageRemind remind) {
        User user = UserManager.getLoggedInUser(getContext());
        if (user != null) {
            MessageRemind oldRemind = getRemind();
            if (oldRemind != null) {
                // Reusing _id makes createOrUpdate update the row instead of inserting a
                // duplicate.
                remind._id = oldRemind._id;
            }
            remind.userId = user.id;
            createOrUpdate(remind);
        }
    }
}
