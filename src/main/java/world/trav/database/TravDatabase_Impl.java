/*
 * Creates, validates and clears the six tables of a Room database from one table description, and
 * hands out DAOs that are built lazily. Creation, the post-migration check, dropping and clearing
 * all iterate TABLES, but the invalidation tracker lists the names separately. A table added to
 * TABLES must also be added there. createAllTables also records the identity hash, which
 * RoomOpenHelper compares on later opens.
 */
package world.trav.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomMasterTable;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

import world.trav.activity.explore.list.repo.local.JournalDao;
import world.trav.activity.explore.list.repo.local.JournalDao_Impl;
import world.trav.activity.explore.list.repo.local.UserDao;
import world.trav.activity.explore.list.repo.local.UserDao_Impl;

/**
 * Room's implementation of TravDatabase, which Room.databaseBuilder loads by name: the version 4
 * schema, its check after migrating, and the DAOs.
 */
public class TravDatabase_Impl extends TravDatabase {

    /**
     * md5 of the CREATE TABLE statements below, kept in room_master_table to recognise the schema.
     */
    private static final String IDENTITY_HASH = "44daa56c77f4ce67598abdb0a1933872";

    /**
     * Each entity's table, then its "column:type" pairs; the first column is the primary key and
     * every column is NOT NULL, as in the migrations.
     */
    private static final String[][] TABLES = {
            {"JournalSummary", "id:TEXT", "json:TEXT", "last_update:INTEGER"},
            {"Journal", "id:TEXT", "json:TEXT", "last_update:INTEGER"},
            {"Users", "id:INTEGER", "name:TEXT"},
            {"FollowStatus", "id:TEXT", "status:TEXT", "follow_status:INTEGER", "last_update:INTEGER"},
            {"LoveStatus", "id:TEXT", "status:TEXT", "love_status:INTEGER", "last_update:INTEGER"},
            {"Author", "id:TEXT", "json:TEXT", "last_update:INTEGER"}
    };

    /**
     * volatile is needed for the double-checked locking in the DAO getters.
     */
    private volatile JournalDao journalDao;
    private volatile UserDao userDao;

    /**
     * For {"Users","id:INTEGER","name:TEXT"} this yields CREATE TABLE IF NOT EXISTS `Users` (`id`
     * INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`)).
     */
    private static String createQuery(String[] table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(table[0]).append("` (");
        for (int i = 1; i < table.length; i++) {
            String[] column = table[i].split(":");
            sql.append('`').append(column[0]).append("` ").append(column[1]).append(" NOT NULL, ");
        }
        return sql.append("PRIMARY KEY(`").append(table[1].split(":")[0]).append("`))").toString();
    }

    /**
     * Describes each table the way createQuery creates it. Every column is not null, the first
     * column is at primary key position 1 and the others at 0, and there are no foreign keys or
     * indices. This lets validateMigration compare it with what SQLite reports.
     */
    private static TableInfo tableInfo(String[] table) {
        HashMap<String, TableInfo.Column> columns = new HashMap<String, TableInfo.Column>();
        for (int i = 1; i < table.length; i++) {
            String[] column = table[i].split(":");
            columns.put(column[0], new TableInfo.Column(column[0], column[1], true, i == 1 ? 1 : 0));
        }
        return new TableInfo(table[0], columns, new HashSet<TableInfo.ForeignKey>(), new HashSet<TableInfo.Index>());
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 4 is the schema version. Opening an older database runs the configured migrations and
        // then validateMigration.
        RoomOpenHelper openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                for (String[] table : TABLES) {
                    db.execSQL(createQuery(table));
                }
                // The master table and its hash row are written after the entity tables, in the
                // same create pass.
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                for (String[] table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table[0] + "`");
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // mCallbacks holds the callbacks added on the database builder, and it may be null
                // when none were added.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set before the tracker is initialised and before the user callbacks
                // run, so the callbacks see an open database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                for (String[] table : TABLES) {
                    TableInfo expected = tableInfo(table);
                    TableInfo found = TableInfo.read(db, table[0]);
                    // Any difference in a column's name, type, nullability or primary key position
                    // fails the open, and the message shows the expected and found layouts.
                    if (!expected.equals(found)) {
                        throw new IllegalStateException("Migration didn't properly handle " + table[0]
                                + ".\n Expected:\n" + expected + "\n Found:\n" + found);
                    }
                }
            }
        }, IDENTITY_HASH, "");
        SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(openCallback)
                .build();
        // The helper factory from the configuration builds the actual SQLite helper, with the
        // RoomOpenHelper as its callback.
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // These are the table names watched for change notifications, and they match TABLES.
        return new InvalidationTracker(this, "JournalSummary", "Journal", "Users", "FollowStatus", "LoveStatus", "Author");
    }

    @Override
    public void clearAllTables() {
        // Clearing runs blocking SQL, so it is refused on the main thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // All tables are emptied in one transaction, so a failure part way rolls every table
            // back.
            super.beginTransaction();
            for (String[] table : TABLES) {
                db.execSQL("DELETE FROM `" + table[0] + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM run after the transaction ends, because SQLite does not
            // allow VACUUM inside a transaction. VACUUM is skipped if an outer transaction is
            // still open.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public JournalDao journalDao() {
        // Double-checked: the synchronized block is entered only while the DAO is unset, and the
        // second check keeps two threads from each building one.
        if (journalDao == null) {
            synchronized (this) {
                if (journalDao == null) {
                    journalDao = new JournalDao_Impl(this);
                }
            }
        }
        return journalDao;
    }

    @Override
    public UserDao userDao() {
        if (userDao == null) {
            synchronized (this) {
                if (userDao == null) {
                    userDao = new UserDao_Impl(this);
                }
            }
        }
        return userDao;
    }
}
