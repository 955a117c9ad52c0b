/*
 * Backs SportsRoutePoint storage with the file rsrp.sqlite, creating the table on first open and
 * rebuilding it on a version upgrade.
 */
package com.ixmenia.snake.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixmenia.snake.entities.SportsRoutePoint;

import java.sql.SQLException;

public class SportsRoutePointDbHelper extends BackupSqliteHelper {
    public SportsRoutePointDbHelper(Context context) {
        super(context, "rsrp.sqlite");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SportsRoutePoint.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        // Drops and recreates the table, so every stored point is lost on upgrade; the true flag
        // ignores errors when the table is absent.
        try {
            TableUtils.dropTable(connectionSource, SportsRoutePoint.class, true);
            TableUtils.createTable(connectionSource, SportsRoutePoint.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearPoints() {
        try {
            getPointDao().deleteBuilder().delete();
            // Deleting this sqlite_sequence row resets the AUTOINCREMENT counter kept under that
            // table name.
            getPointDao().executeRaw("delete from sqlite_sequence where name = 'YBLocationDB'");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
