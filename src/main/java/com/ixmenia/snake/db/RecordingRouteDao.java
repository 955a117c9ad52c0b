/*
 * Stores the route being recorded, reads it back as the first row of its table, and wipes it with
 * clearRecordingRoutes.
 */
package com.ixmenia.snake.db;

import com.ixmenia.snake.entities.RecordingSportsRoute;

import java.sql.SQLException;

public class RecordingRouteDao extends DaoBase<RecordingSportsRoute> {
    public RecordingRouteDao(AppDatabaseHelper helper) {
        super(helper);
    }

    public RecordingSportsRoute getRecordingRoute() {
        RecordingSportsRoute r = null;
        try {
            r = dao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return r;
    }

    public void saveRecordingRoute(RecordingSportsRoute route) {
        if (route != null) createOrUpdate(route);
    }

    public void clearRecordingRoutes() {
        try {
            dao.deleteBuilder().delete();
            // SQLite keeps AUTOINCREMENT counters in sqlite_sequence; deleting this row restarts
            // ids from 1 once the table is empty.
            dao.executeRaw("delete from sqlite_sequence where name = 'recordingsportsroute'");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
