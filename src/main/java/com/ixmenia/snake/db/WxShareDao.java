/*
 * Keeps one share request per logged-in user: saveShare reuses the _id of the row that
 * getCurrentShare finds, so createOrUpdate overwrites that row instead of inserting a second one.
 */
package com.ixmenia.snake.db;

import com.ixmenia.snake.entities.RequestPacketWxShare;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;

import java.sql.SQLException;

public class WxShareDao extends DaoBase<RequestPacketWxShare> {
    public WxShareDao(AppDatabaseHelper helper) {
        super(helper);
    }

    public RequestPacketWxShare getCurrentShare() {
        RequestPacketWxShare s = null;
        User user = UserManager.getLoggedInUser(getContext());
        if (user != null) {
            try {
                s = dao.queryBuilder().where().eq("userId", user.id).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    public void saveShare(RequestPacketWxShare share) {
        User user = UserManager.getLoggedInUser(getContext());
        // Without a logged-in user nothing is stored, and the share's own fields stay untouched.
        if (user == null) return;

        RequestPacketWxShare currentShare = getCurrentShare();
        if (currentShare != null) share._id = currentShare._id;

        share.userId = user.id;
        createOrUpdate(share);
    }
}
