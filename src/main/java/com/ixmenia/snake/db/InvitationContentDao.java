/*
 * Keeps at most one InvitationContent row for each logged-in user. It reads that row, and on
 * saving it overwrites it instead of adding another.
 */
package com.ixmenia.snake.db;

import com.ixmenia.snake.entities.InvitationContent;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;

import java.sql.SQLException;

public class InvitationContentDao extends DaoBase<InvitationContent> {
    public InvitationContentDao(AppDatabaseHelper helper) {
        super(helper);
    }

    public InvitationContent getInvitation() {
        InvitationContent content = null;
        User user = UserManager.getLoggedInUser(getContext());
        if (user != null) {
            try {
                // Returns null when logged out, when no row exists, or when the query fails.
                content = getBuildInDao().queryBuilder().where().eq("userId", user.id).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    public void saveInvitation(InvitationContent invitation) {
        User user = UserManager.getLoggedInUser(getContext());
        if (user != null) {
            InvitationContent content = getInvitation();
            // Copying the stored _id makes createOrUpdate update the existing row instead of
            // inserting a second one for this user.
            if (content != null) {
                invitation._id = content._id;
            }
            // While logged out, nothing is saved.
            invitation.userId = user.id;
            createOrUpdate(invitation);
        }
    }
}
