/*
 * SQLite schema owner for the app's local data, using OrmLite. It lists every entity class and
 * creates their tables on first install. On upgrade it recreates one or two tables for known
 * one-step version jumps and drops and recreates all tables otherwise. It also creates each DAO
 * lazily and caches it, so one DAO object per entity type is shared through the helper returned by
 * getInstance.
 */
package com.ixmenia.snake.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixmenia.snake.entities.Blog;
import com.ixmenia.snake.entities.InvitationContent;
import com.ixmenia.snake.entities.MessageRemind;
import com.ixmenia.snake.entities.MyClassCache;
import com.ixmenia.snake.entities.PhoneContact;
import com.ixmenia.snake.entities.RecentLocation;
import com.ixmenia.snake.entities.RecordingSportsRoute;
import com.ixmenia.snake.entities.RequestPacketWxShare;
import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.snake.entities.User;

import java.sql.SQLException;
import java.util.ArrayList;

public class AppDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private UserDao userDao;
    private RecentLocationDao recentLocationDao;
    private SportsRouteDao sportsRouteDao;
    private RecordingRouteDao recordingRouteDao;
    private InvitationContentDao invitationContentDao;
    private PhoneContactDao phoneContactDao;
    private BlogDao blogDao;
    private MessageRemindDao messageRemindDao;
    private MyClassCacheDao myClassCacheDao;

    private Context context;
    /**
     * Process-wide helper. The context passed on the first getInstance call is the one every DAO
     * later sees.
     */
    private static AppDatabaseHelper instance;
    /**
     * Order in which tables are dropped and recreated. An entity left out of this list gets no
     * table from onCreate or a full rebuild.
     */
    private ArrayList<Class<?>> entityClasses;
    /**
     * DAO for RequestPacketWxShare rows, cached like the others.
     */
    private WxShareDao requestPacketWxShareDao;

    public AppDatabaseHelper(Context context) {
        // Opens snake.db at schema version 60. When an installed database has an older version,
        // OrmLite calls onUpgrade with the old and new numbers.
        super(context, "snake.db", null, 60);
        this.context = context;
        entityClasses = new ArrayList<>();
        entityClasses.add(User.class);
        entityClasses.add(RecentLocation.class);
        entityClasses.add(RecordingSportsRoute.class);
        entityClasses.add(SportsRoute.class);
        entityClasses.add(InvitationContent.class);
        entityClasses.add(PhoneContact.class);
        entityClasses.add(RequestPacketWxShare.class);
        entityClasses.add(Blog.class);
        entityClasses.add(MessageRemind.class);
        entityClasses.add(MyClassCache.class);
    }

    public static AppDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Built only once. Later calls return this object and ignore the context they pass.
            instance = new AppDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // A fresh install creates every table in entityClasses. dropTable ignores errors here, so
        // dropping tables that do not exist yet does no harm.
        rebuildTables(connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Known single-step upgrades recreate only the affected tables; anything else rebuilds all.
        if (newVersion == 57 && oldVersion == 56) {
            try {
                // Dropping the table deletes all rows stored in it. No data is carried over.
                TableUtils.dropTable(connectionSource, RecordingSportsRoute.class, true);
                TableUtils.createTable(connectionSource, RecordingSportsRoute.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (newVersion == 58 && oldVersion == 57) {
            try {
                TableUtils.dropTable(connectionSource, Blog.class, true);
                TableUtils.createTable(connectionSource, Blog.class);
                TableUtils.dropTable(connectionSource, MessageRemind.class, true);
                TableUtils.createTable(connectionSource, MessageRemind.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            // Any other pair drops and recreates every table. For example, 56 to 58 fails both
            // checks because oldVersion is not 57, so all local data is cleared.
            rebuildTables();
        }
    }

    public void rebuildTables() {
        // Public entry point that uses the connectionSource field inherited from
        // OrmLiteSqliteOpenHelper.
        rebuildTables(connectionSource);
    }

    private void rebuildTables(ConnectionSource connectionSource) {
        try {
            // A SQLException stops the loop at the failing class. Entries after it are neither
            // dropped nor recreated.
            for (Class<?> clazz : entityClasses) {
                TableUtils.dropTable(connectionSource, clazz, true);
                TableUtils.createTable(connectionSource, clazz);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * DaoBase.getContext reads this, and DAOs pass it to UserManager to find the logged-in user.
     */
    public Context getContext() {
        return context;
    }

    /**
     * This getter and the ones below create their DAO on first use and then return the same object
     * each time.
     */
    public UserDao getUserDao() {
        if (userDao == null) {
            userDao = new UserDao(this);
        }
        return userDao;
    }

    public RecentLocationDao getRecentLocationDao() {
        if (recentLocationDao == null) {
            recentLocationDao = new RecentLocationDao(this);
        }
        return recentLocationDao;
    }

    public SportsRouteDao getSportsRouteDao() {
        if (sportsRouteDao == null) {
            sportsRouteDao = new SportsRouteDao(this);
        }
        return sportsRouteDao;
    }

    public RecordingRouteDao getRecordingRouteDao() {
        if (recordingRouteDao == null) {
            recordingRouteDao = new RecordingRouteDao(this);
        }
        return recordingRouteDao;
    }

    public InvitationContentDao getInvitationContentDao() {
        if (invitationContentDao == null) {
            invitationContentDao = new InvitationContentDao(this);
        }
        return invitationContentDao;
    }

    public PhoneContactDao getPhoneContactDao() {
        if (phoneContactDao == null) {
            phoneContactDao = new PhoneContactDao(this);
        }
        return phoneContactDao;
    }

    public WxShareDao getRequestPacketWxShareDao() {
        if (requestPacketWxShareDao == null) {
            requestPacketWxShareDao = new WxShareDao(this);
        }
        return requestPacketWxShareDao;
    }

    public BlogDao getBlogDao() {
        if (blogDao == null) {
            blogDao = new BlogDao(this);
        }
        return blogDao;
    }

    public MessageRemindDao getMessageRemindDao() {
        if (messageRemindDao == null) {
            messageRemindDao = new MessageRemindDao(this);
        }
        return messageRemindDao;
    }

    public MyClassCacheDao getMyClassCacheDao() {
        if (myClassCacheDao == null) {
            myClassCacheDao = new MyClassCacheDao(this);
        }
        return myClassCacheDao;
    }
}
