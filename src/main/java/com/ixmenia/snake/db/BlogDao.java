/*
 * Stores blog entries per logged-in owner in two separate sets: the owner's own feed, and one set
 * per friend. A friend set is keyed by userId with friendSpec true; the own feed is stored with
 * friendSpec false. listBlogs reads one set and replaceBlogs rewrites one set, so both must get
 * the same userId to meet.
 */
package com.ixmenia.snake.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ixmenia.snake.entities.Blog;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BlogDao extends DaoBase<Blog> {
    public BlogDao(AppDatabaseHelper helper) {
        super(helper);
    }

    /**
     * Returns an empty list when nobody is logged in or the query fails, never null. Rows come
     * newest first by id, capped at limit.
     */
    public List<Blog> listBlogs(Long userId, Long before, long limit) {
        List<Blog> blogs = null;
        User user = UserManager.getLoggedInUser(getContext());
        if (user == null) {
            blogs = new ArrayList<>();
        } else {
            try {
                QueryBuilder<Blog, Long> builder = getBuildInDao().queryBuilder().orderBy("id", false).limit(limit);
                Where<Blog, Long> queryBuilder = builder.where().eq("ownerId", user.id);
                // A non-null userId selects that friend's set, and null selects the owner's own
                // feed. The two sets never mix.
                if (userId != null) {
                    queryBuilder.and().eq("userId", userId).and().eq("friendSpec", true);
                } else {
                    queryBuilder.and().eq("friendSpec", false);
                }
                // Paging: with before = 100 and limit = 20, the result is at most the 20 highest
                // ids below 100.
                if (before != null) {
                    queryBuilder.and().lt("id", before);
                }
                blogs = queryBuilder.query();
            } catch (SQLException e) {
                e.printStackTrace();
                blogs = new ArrayList<>();
            }
        }
        return blogs;
    }

    /**
     * Writes every blog in one batch through callBatchTasks. With replaceExisting set, it first
     * deletes the rows of the same set it is about to write.
     */
    public void replaceBlogs(final List<Blog> blogs, final boolean replaceExisting, final Long userId) {
        final User user = UserManager.getLoggedInUser(getContext());
        if (user == null) {
            // With nobody logged in, nothing is stored.
            return;
        }
        try {
            getBuildInDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (replaceExisting) {
                        DeleteBuilder<Blog, Long> builder = getBuildInDao().deleteBuilder();
                        Where<Blog, Long> where = builder.where().eq("ownerId", user.id);
                        if (userId != null) {
                            where.and().eq("userId", userId).and().eq("friendSpec", true);
                        } else {
                            where.and().eq("friendSpec", false);
                        }
                        builder.delete();
                    }
                    for (Blog blog : blogs) {
                        // The ownerId and friendSpec values are set here, replacing whatever the
                        // caller put in the blog, so listBlogs with the same userId finds these
                        // rows.
                        blog.ownerId = user.id;
                        if (userId != null) {
                            blog.friendSpec = true;
                        } else {
                            blog.friendSpec = false;
                        }
                        getBuildInDao().create(blog);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
