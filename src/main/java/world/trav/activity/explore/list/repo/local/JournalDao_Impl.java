/*
 * Reads and writes locally cached journal data in a Room database: journal summaries, full
 * journals, authors, and per-id follow and love statuses, each stored as a row with an id, a
 * payload and a last_update time. Each write goes through one of five insertion adapters built
 * once in the constructor, and is wrapped in its own transaction so the upsert either commits or
 * rolls back. Each read drops rows whose last_update is 24 hours or more behind the database
 * clock, so stale entries behave as cache misses. Summaries and journals are read synchronously on
 * the calling thread. Follow status, love status and author come back as lazy Singles that query
 * only when subscribed and fail when nothing fresh matches.
 */
package world.trav.activity.explore.list.repo.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import world.trav.activity.explore.journal.repo.local.Author;
import world.trav.activity.explore.journal.repo.local.FollowStatus;
import world.trav.activity.explore.journal.repo.local.Journal;
import world.trav.activity.explore.journal.repo.local.LoveStatus;

/**
 * The only state is the database handle and the adapters, all final and set in the constructor;
 * each method opens its own transaction or query, so calls need no particular order.
 */
public class JournalDao_Impl implements JournalDao {

    private final RoomDatabase db;
    /**
     * There is one adapter per table, and each reuses its prepared INSERT OR REPLACE statement
     * across saves, binding fresh values every time.
     */
    private final EntityInsertionAdapter insertionAdapterOfJournalSummary;
    private final EntityInsertionAdapter insertionAdapterOfJournal;
    private final EntityInsertionAdapter insertionAdapterOfFollowStatus;
    private final EntityInsertionAdapter insertionAdapterOfLoveStatus;
    private final EntityInsertionAdapter insertionAdapterOfAuthor;

    public JournalDao_Impl(RoomDatabase roomDatabase) {
        this.db = roomDatabase;
        this.insertionAdapterOfJournalSummary = new EntityInsertionAdapter<JournalSummary>(roomDatabase) {
            public String createQuery() {
                // OR REPLACE makes save an upsert: when the new row conflicts with an existing one
                // on a unique key, the old row is deleted and the new one inserted, so saving
                // again refreshes last_update.
                return "INSERT OR REPLACE INTO `JournalSummary`(`id`,`json`,`last_update`) VALUES (?,?,?)";
            }

            // Placeholders are 1-based and follow the column order in createQuery: 1 id, 2 json, 3
            // last_update. Null strings are bound as SQL NULL because bindString does not accept
            // null.
            public void bind(SupportSQLiteStatement supportSQLiteStatement, JournalSummary journalSummary) {
                if (journalSummary.getId() == null) {
                    supportSQLiteStatement.bindNull(1);

                } else {
                    supportSQLiteStatement.bindString(1, journalSummary.getId());
                }
                if (journalSummary.getJson() == null) {
                    supportSQLiteStatement.bindNull(2);

                } else {
                    supportSQLiteStatement.bindString(2, journalSummary.getJson());
                }
                // The read queries subtract this value from strftime('%s','now'), which is Unix
                // time in seconds, so the freshness check only holds for values stored in that
                // unit.
                supportSQLiteStatement.bindLong(3, journalSummary.getLastUpate());
            }
        };
        this.insertionAdapterOfJournal = new EntityInsertionAdapter<Journal>(roomDatabase) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Journal`(`id`,`json`,`last_update`) VALUES (?,?,?)";
            }

            public void bind(SupportSQLiteStatement supportSQLiteStatement, Journal journal) {
                if (journal.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, journal.getId());
                }
                if (journal.getJson() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, journal.getJson());
                }
                supportSQLiteStatement.bindLong(3, journal.getLastUpate());
            }
        };
        // There are four placeholders: id and status as nullable strings, then follow_status and
        // last_update bound as longs.
        this.insertionAdapterOfFollowStatus = new EntityInsertionAdapter<FollowStatus>(roomDatabase) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `FollowStatus`(`id`,`status`,`follow_status`,`last_update`) VALUES (?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, FollowStatus value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getStatus() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getStatus());
                }
                stmt.bindLong(3, value.getFollow_status());
                stmt.bindLong(4, value.getLast_update());
            }
        };
        // This has the same layout as the follow-status adapter, but with love_status in the third
        // slot.
        this.insertionAdapterOfLoveStatus = new EntityInsertionAdapter<LoveStatus>(roomDatabase) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `LoveStatus`(`id`,`status`,`love_status`,`last_update`) VALUES (?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, LoveStatus value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getStatus() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getStatus());
                }
                stmt.bindLong(3, value.getLove_status());
                stmt.bindLong(4, value.getLast_update());
            }
        };
        // This has the same three-column layout as the summary and journal adapters, against the
        // Author table.
        this.insertionAdapterOfAuthor = new EntityInsertionAdapter<Author>(roomDatabase) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Author`(`id`,`json`,`last_update`) VALUES (?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, Author value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getJson() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getJson());
                }
                stmt.bindLong(3, value.getLast_update());
            }
        };
    }

    /**
     * Each save runs its insert inside a dedicated transaction. setTransactionSuccessful is
     * reached only if insert returns, so an exception leaves the transaction unmarked and
     * endTransaction rolls it back.
     */
    public void save(JournalSummary journalSummary) {
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfJournalSummary.insert(journalSummary);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    public void save(Journal journal) {
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfJournal.insert(journal);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    public void save(FollowStatus status) {
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfFollowStatus.insert(status);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    public void save(LoveStatus love) {
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfLoveStatus.insert(love);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    public void save(Author author) {
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfAuthor.insert(author);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    /**
     * Returns every summary row written less than 24 hours ago by the database clock. With no
     * fresh rows it returns an empty list, never null.
     */
    public List<JournalSummary> loadSummaryCache() {
        // strftime('%s','now') is the current Unix time in seconds, and 24 * 3600 is 86400. For
        // example, a row with last_update = now - 90000 gives 90000, which is not below 86400, so
        // it is left out; a row at now - 3600 is kept. The 0 is the number of bind arguments.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("Select * from journalSummary where (strftime('%s','now') - last_update) < (24 * 3600) ", 0);
        Cursor cursor = this.db.query(statement);
        try {
            int idColumn = cursor.getColumnIndexOrThrow("id");
            int jsonColumn = cursor.getColumnIndexOrThrow("json");
            int lastUpdateColumn = cursor.getColumnIndexOrThrow("last_update");
            // getCount sizes the list to the result up front, so it does not grow while rows are
            // copied.
            List<JournalSummary> arrayList = new ArrayList<>(cursor.getCount());
            // The cursor starts before the first row, so the loop visits each row once and does
            // nothing on an empty result.
            while (cursor.moveToNext()) {
                JournalSummary journalSummary = new JournalSummary();
                journalSummary.setId(cursor.getString(idColumn));
                journalSummary.setJson(cursor.getString(jsonColumn));
                journalSummary.setLastUpate(cursor.getLong(lastUpdateColumn));
                arrayList.add(journalSummary);
            }
            return arrayList;
        } finally {
            // The cursor is closed before the statement is released, on both normal return and
            // exception.
            cursor.close();
            statement.release();
        }
    }

    /**
     * Returns the fresh journal with this id, or null when no row matches or the stored one is 24
     * hours old or more.
     */
    public Journal load(String id) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("Select * from journal where (strftime('%s','now') - last_update) < (24 * 3600)  and id = ?", 1);
        // A null id is bound as NULL. In SQL, id = NULL is never true, so the query then matches
        // nothing and the method returns null.
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }
        Cursor cursor = this.db.query(statement);
        try {
            int idColumn = cursor.getColumnIndexOrThrow("id");
            int jsonColumn = cursor.getColumnIndexOrThrow("json");
            int lastUpdateColumn = cursor.getColumnIndexOrThrow("last_update");
            Journal journal = null;
            // Only the first row is read; any further matches are ignored.
            if (cursor.moveToFirst()) {
                journal = new Journal();
                journal.setId(cursor.getString(idColumn));
                journal.setJson(cursor.getString(jsonColumn));
                journal.setLastUpate(cursor.getLong(lastUpdateColumn));
            }
            return journal;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    /**
     * Binds the query now but runs it only when the returned Single is subscribed, on whatever
     * thread the subscriber uses. Each subscription reruns call against the same bound statement.
     */
    public Single<FollowStatus> loadFollowStatus(String id) {

        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("Select * from FollowStatus where (strftime('%s','now') - last_update) < (24 * 3600)  and id = ?", 1);
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }
        return Single.fromCallable(new Callable<FollowStatus>() {
            // The statement must outlive every call, since call may run once per subscription. It
            // is released only when this callable object is finalized by the garbage collector.
            protected void finalize() {
                statement.release();
            }

            public FollowStatus call() throws Exception {
                FollowStatus followStatus = null;
                Cursor cursor = db.query(statement);
                try {
                    int idColumn = cursor.getColumnIndexOrThrow("id");
                    int statusColumn = cursor.getColumnIndexOrThrow("status");
                    int followStatusColumn = cursor.getColumnIndexOrThrow("follow_status");
                    int lastUpdateColumn = cursor.getColumnIndexOrThrow("last_update");
                    // Only the first row is used. follow_status is read as an int into the
                    // constructor, and last_update is set afterwards.
                    if (cursor.moveToFirst()) {
                        followStatus = new FollowStatus(cursor.getString(idColumn), cursor.getString(statusColumn), cursor.getInt(followStatusColumn));
                        followStatus.setLast_update(cursor.getLong(lastUpdateColumn));
                    }
                    if (followStatus != null) {
                        return followStatus;
                    }
                    // A missing, stale or null-id result becomes EmptyResultSetException, which
                    // the Single delivers as onError, because a Single cannot emit null.
                    throw new EmptyResultSetException("Query returned empty result set: " + statement.getSql());
                } finally {
                    // Only the cursor is closed per call; the statement stays bound so a later
                    // subscription can run it again.
                    cursor.close();
                }
            }
        });
    }

    /**
     * Works the same lazy, error-on-miss way as loadFollowStatus, over the LoveStatus table and
     * its love_status column.
     */
    public Single<LoveStatus> loadLoveStatus(String id) {

        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("Select * from LoveStatus where (strftime('%s','now') - last_update) < (24 * 3600)  and id = ?", 1);
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }
        return Single.fromCallable(new Callable<LoveStatus>() {


            protected void finalize() {
                statement.release();
            }

            public LoveStatus call() throws Exception {
                LoveStatus loveStatus = null;
                Cursor cursor = db.query(statement);
                try {
                    int idColumn = cursor.getColumnIndexOrThrow("id");
                    int statusColumn = cursor.getColumnIndexOrThrow("status");
                    int loveStatusColumn = cursor.getColumnIndexOrThrow("love_status");
                    int lastUpdateColumn = cursor.getColumnIndexOrThrow("last_update");
                    if (cursor.moveToFirst()) {
                        loveStatus = new LoveStatus(cursor.getString(idColumn), cursor.getString(statusColumn), cursor.getInt(loveStatusColumn));
                        loveStatus.setLast_update(cursor.getLong(lastUpdateColumn));
                    }
                    if (loveStatus != null) {
                        return loveStatus;
                    }
                    throw new EmptyResultSetException("Query returned empty result set: " + statement.getSql());
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * A null authorId, like a missing or stale author, ends in EmptyResultSetException once the
     * Single is subscribed.
     */
    public Single<Author> loadAuthor(String authorId) {

        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("Select * from Author where (strftime('%s','now') - last_update) < (24 * 3600)  and id = ?", 1);
        if (authorId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, authorId);
        }
        return Single.fromCallable(new Callable<Author>() {

            protected void finalize() {
                statement.release();
            }

            public Author call() throws Exception {
                Author author = null;
                Cursor cursor = db.query(statement);
                try {
                    int idColumn = cursor.getColumnIndexOrThrow("id");
                    int jsonColumn = cursor.getColumnIndexOrThrow("json");
                    int lastUpdateColumn = cursor.getColumnIndexOrThrow("last_update");
                    // Author is filled through setters rather than a constructor, reading id, json
                    // and last_update from the first row.
                    if (cursor.moveToFirst()) {
                        author = new Author();
                        author.setId(cursor.getString(idColumn));
                        author.setJson(cursor.getString(jsonColumn));
                        author.setLast_update(cursor.getLong(lastUpdateColumn));
                    }
                    if (author != null) {
                        return author;
                    }
                    throw new EmptyResultSetException("Query returned empty result set: " + statement.getSql());
                } finally {
                    cursor.close();
                }
            }
        });
    }
}
