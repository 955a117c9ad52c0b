/*
 * Reads and writes SportsRoute rows for the user returned by UserManager.getLoggedInUser. With no
 * logged-in user, reads return empty lists and replaceRoutes does nothing. Routes are paged newest
 * first by startTime and bulk-loaded inside one batch call, and one column at a time can be set
 * with a capture path or a picture path. getRoutesPendingPic finds routes that have the first but
 * not yet the second. SQL errors are printed and turned into null, an empty list or no change.
 */
package com.ixmenia.snake.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class SportsRouteDao extends DaoBase<SportsRoute> {
    public SportsRouteDao(AppDatabaseHelper helper) {
        super(helper);
    }

    public SportsRoute getRouteById(long routeId) {
        SportsRoute route = null;
        try {
            route = dao.queryForId(routeId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return route;
    }

    public void saveRoute(SportsRoute sportsRoute) {
        if (sportsRoute != null) createOrUpdate(sportsRoute);
    }

    /**
     * Returns up to limit routes, newest first. A null date gives the newest page; otherwise only
     * routes starting strictly before date are returned, so passing the oldest startTime of one
     * page fetches the next.
     */
    public List<SportsRoute> getRoutesBefore(Date date, long limit) {
        List<SportsRoute> list;
        User user = UserManager.getLoggedInUser(getContext());
        if (user == null) return new ArrayList<SportsRoute>();

        try {
            Where<SportsRoute, Long> where = dao.queryBuilder()
                    .orderBy("startTime", false)
                    .limit(limit)
                    .where().eq("userId", user.id);
            if (date != null) {
                where = where.and().lt("startTime", date);
            }
            list = where.query();
        } catch (SQLException e) {
            e.printStackTrace();
            list = new ArrayList<SportsRoute>();
        }
        return list;
    }

    /**
     * With replace set, the user's routes whose submitStatus is 0 are deleted first. Then every
     * given route is inserted with its userId overwritten to the current user. create always
     * inserts, so a route whose id is already stored makes it throw. Any exception is printed and
     * the method returns normally.
     */
    public void replaceRoutes(final List<SportsRoute> routes, final boolean replace) {
        final User user = UserManager.getLoggedInUser(getContext());
        if (user == null) return;

        try {
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (replace) {
                        DeleteBuilder<SportsRoute, Long> deleteBuilder = dao.deleteBuilder();
                        deleteBuilder.where()
                                .eq("userId", user.id)
                                .and().eq("submitStatus", 0);
                        deleteBuilder.delete();
                    }

                    for (SportsRoute route : routes) {
                        route.userId = user.id;
                        dao.create(route);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRouteCapture(long routeId, String path) {
        UpdateBuilder<SportsRoute, Long> builder = dao.updateBuilder();

        try {
            builder.where().eq("_id", routeId);
            builder.updateColumnValue("routeCapture", path);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setRoutePic(long routeId, String path) {
        UpdateBuilder<SportsRoute, Long> builder = dao.updateBuilder();

        try {
            builder.where().eq("id", routeId);
            builder.updateColumnValue("pic", path);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes that have a capture path but no picture yet, that is, those still waiting for
     * setRoutePic.
     */
    public List<SportsRoute> getRoutesPendingPic() {
        List<SportsRoute> list;
        User user = UserManager.getLoggedInUser(getContext());
        if (user == null) return new ArrayList<SportsRoute>();

        try {
            list = dao.queryBuilder().where()
                    .eq("userId", user.id)
                    .and().isNotNull("routeCapture")
                    .and().isNull("pic")
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            list = new ArrayList<SportsRoute>();
        }
        return list;
    }

}
