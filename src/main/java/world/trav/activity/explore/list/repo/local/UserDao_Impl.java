/*
 * Writes and clears rows of the Users table in a Room database. insert adds one user with INSERT
 * OR ABORT, so a row that breaks a uniqueness constraint throws and nothing is committed.
 * deleteAll removes every user with one shared DELETE statement. Both methods commit only when
 * their statement returns normally.
 */
package world.trav.activity.explore.list.repo.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

public class UserDao_Impl implements UserDao {
    private final RoomDatabase db;
    private final EntityInsertionAdapter insertionAdapterOfUser;
    private final SharedSQLiteStatement preparedStmtOfDeleteAll;

    public UserDao_Impl(RoomDatabase roomDatabase) {
        this.db = roomDatabase;
        this.insertionAdapterOfUser = new EntityInsertionAdapter<User>(roomDatabase) {
            public String createQuery() {
                return "INSERT OR ABORT INTO `Users`(`id`,`name`) VALUES (?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, User value) {
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
            }
        };
        // This statement is reused across calls, so every acquire must be paired with a release.
        this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(roomDatabase) {
            public String createQuery() {
                return "delete from users";
            }
        };
    }

    public void insert(User user) {
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfUser.insert(user);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    public void deleteAll() {
        SupportSQLiteStatement statement = this.preparedStmtOfDeleteAll.acquire();
        this.db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            // Release runs after endTransaction, even when executeUpdateDelete throws, so the
            // shared statement can be handed out again.
            this.preparedStmtOfDeleteAll.release(statement);
        }
    }
}
