/*
 * Wraps one SQLite file in the app's databases directory through OrmLite and can fill that file
 * from a remote copy. ensureDatabase first tries to open the file read-only. Only when that fails
 * does it download backupPath through ImageManager and byte-copy the result over the path built
 * from dirPath and the database name. The same helper serves SportsRoutePoint rows through
 * getPointDao, reads them ordered by routeIndex then locationIndex, and runs a heuristic check for
 * tracks whose values barely vary. onCreate and onUpgrade are empty here, so table creation
 * depends on a subclass overriding them.
 */
package com.ixmenia.snake.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.ixmenia.api.image.FileCallback;
import com.ixmenia.api.image.ImageManager;
import com.ixmenia.snake.entities.SportsRoutePoint;
import com.ixmenia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BackupSqliteHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Remote location handed to ImageManager.downloadFile; it is null when the two-argument
     * constructor is used.
     */
    private String backupPath;
    /**
     * Directory that holds the database file, taken from Context.getDatabasePath so that copies
     * and renames land where the open helper looks.
     */
    private String dirPath;
    private Context context;

    public BackupSqliteHelper(Context context, String file) {
        this(context, file, null);
    }

    public BackupSqliteHelper(Context context, String file, String path) {
        // Schema version 9: an existing file with a lower stored version triggers onUpgrade when
        // it is first opened.
        super(context, file, null, 9);

        this.context = context;
        backupPath = path;
        dirPath = context.getDatabasePath(file).getParent();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {

    }

    public static interface BackupCallback {
        void onResult(boolean result);
    }

    /**
     * The callback gets false when the file already opens or the downloaded copy can't be copied
     * in, and true after a download has been copied in.
     */
    public void ensureDatabase(final BackupCallback callback) {
        if (databaseExists()) {
            if (callback != null) callback.onResult(false);
        } else {
            downloadDatabase(callback);
        }
    }

    /**
     * Counts the file as present only if SQLite can open it read-only. A missing or unreadable
     * file throws SQLiteException and yields false. The handle is closed right away, because only
     * the outcome of the open is used.
     */
    private boolean databaseExists() {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(context.getDatabasePath(getDatabaseName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // the database file cannot be opened, treated as missing
        }
        if (db != null) {
            db.close();
        }
        return db != null;
    }

    /**
     * The callback is reached only through onFileReady, so if the download never delivers a file,
     * the callback is not called.
     */
    private void downloadDatabase(final BackupCallback callback) {
        //download
        ImageManager.instance.downloadFile(backupPath, new FileCallback() {
            @Override
            public void onFileReady(File file) {
                try {
                    copyDatabaseFrom(file.getPath());
                    if (callback != null) callback.onResult(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) callback.onResult(false);
                }
            }
        });
    }

    /**
     * Overwrites the database file at dirPath/name with the bytes found at path, and an empty path
     * returns without touching anything. A missing source makes FileInputStream throw
     * FileNotFoundException before anything is written.
     */
    public void copyDatabaseFrom(String path) throws IOException {
        if (StringUtils.isEmpty(path)) return;

        // Opens the database through the helper, creating it if needed, before the file on disk is
        // overwritten.
        SQLiteDatabase db = getReadableDatabase();
        InputStream myInput = new FileInputStream(path);
        OutputStream myOutput = null;
        try {
            String outFilename = dirPath + "/" + getDatabaseName();
            myOutput = new FileOutputStream(outFilename);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. Each chunk is at most 1024
            // bytes, so a 3000-byte file takes three writes of 1024, 1024 and 952 bytes.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            // Close the streams, also when the copy fails
            if (myOutput != null) {
                myOutput.close();
            }
            myInput.close();
        }
    }

    public String getFilePath() {
        return buildPath(getDatabaseName());
    }

    public String buildPath(String databaseName) {
        return dirPath + "/" + databaseName;
    }

    /**
     * Renames only when the current file exists and the target name is free, so an existing file
     * under the new name is not replaced.
     */
    public void renameDatabase(String name) {
        File file = new File(getFilePath());
        File newFile = new File(buildPath(name));
        if (file.exists() && !newFile.exists()) {
            file.renameTo(newFile);
        }
    }

    public Dao<SportsRoutePoint, Long> getPointDao() throws SQLException {
        return getDao(SportsRoutePoint.class);
    }

    public void savePoint(SportsRoutePoint point) {
        try {
            getPointDao().createOrUpdate(point);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<SportsRoutePoint> getAllPoints() {
        List<SportsRoutePoint> list;
        try {
            list = getPointDao().queryBuilder()
                    .orderBy("routeIndex", true)
                    .orderBy("locationIndex", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Loads only the listed columns; the other fields of the returned points keep their default
     * values, so callers must not rely on them.
     */
    public List<SportsRoutePoint> getPointsSummary() {
        List<SportsRoutePoint> list;
        try {
            Dao<SportsRoutePoint, Long> dao = getPointDao();
            String[] columns = new String[] {
                    "routeIndex", "locationIndex", "latitude", "longtitude", "mileage"
            };

            list = dao.queryBuilder().selectColumns(columns)
                    .orderBy("routeIndex", true)
                    .orderBy("locationIndex", true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Flags a track whose points repeat the same values too often by comparing the total point
     * count n with a distinct count m, using integer division. Longitude and latitude fail when
     * n/m exceeds 5, and latitudeDiff and longtitudeDiff fail when it exceeds 10. A column with no
     * distinct non-null values (m == 0) fails at once. Example: 120 points with 20 distinct
     * longitudes gives 6 > 5, so the result is true; with 24 distinct longitudes the result is 5,
     * which is not above 5, so the next column is checked. An empty table or a query error gives
     * false.
     */
    public boolean isTrackDegenerate() {
        long n, m;
        try {
            Dao<SportsRoutePoint, Long> dao = getPointDao();

            QueryBuilder<SportsRoutePoint, Long> qb = dao.queryBuilder();
            n = qb.countOf();
            if (n == 0) return false;

            // reset clears the previous select, so each raw count runs on its own with the same
            // builder.
            qb.reset();
            qb.selectRaw("count(distinct longtitude)");
            m = dao.queryRawValue(qb.prepareStatementString());
            if (m == 0) return true;
            if (n / m > 5) return true;

            qb.reset();
            qb.selectRaw("count(distinct latitude)");
            m = dao.queryRawValue(qb.prepareStatementString());
            if (m == 0) return true;
            if (n / m > 5) return true;

            qb.reset();
            qb.selectRaw("count(distinct latitudeDiff)");
            m = dao.queryRawValue(qb.prepareStatementString());
            if (m == 0) return true;
            if (n / m > 10) return true;

            qb.reset();
            qb.selectRaw("count(distinct longtitudeDiff)");
            m = dao.queryRawValue(qb.prepareStatementString());
            if (m == 0) return true;
            if (n / m > 10) return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
}
