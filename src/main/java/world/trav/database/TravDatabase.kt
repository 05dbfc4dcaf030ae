/*
 * Declares the app's Room database over six entity tables at schema version 4 and hands out one
 * shared instance through a lazily built property. Callers reach data through the two DAO
 * accessors. When an older database file is opened, Room runs the migrations in order, each adding
 * one table, until version 4 is reached.
 */
package world.trav.database

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.migration.Migration

import world.trav.App
import world.trav.activity.explore.journal.repo.local.Author
import world.trav.activity.explore.journal.repo.local.FollowStatus
import world.trav.activity.explore.journal.repo.local.Journal
import world.trav.activity.explore.journal.repo.local.LoveStatus
import world.trav.activity.explore.list.repo.local.JournalDao
import world.trav.activity.explore.list.repo.local.JournalSummary
import world.trav.activity.explore.list.repo.local.User
import world.trav.activity.explore.list.repo.local.UserDao
import world.trav.util.Log

/**
 * Raising the version needs a matching Migration added to the builder, because Room refuses to
 * open an older file with no migration path to the new version.
 */
@Database(entities = [
    JournalSummary::class,
    Journal::class,
    User::class,
    FollowStatus::class,
    LoveStatus::class,
    Author::class
], version = 4)
abstract class TravDatabase : RoomDatabase() {
    abstract fun journalDao(): JournalDao
    abstract fun userDao(): UserDao

    companion object {
        /**
         * Without this rename the property getter would compile to getInstance() and clash with
         * the function of the same name below.
         */
        @get:JvmName("instance")
        val instance: TravDatabase by lazy {
            // Runs once, on first access, and builds the database file trav.db in the application
            // context.
            synchronized(TravDatabase::class) {
                Room.databaseBuilder(App.instance, TravDatabase::class.java, "trav.db")
                        .addMigrations(migration1_2, migration2_3, migration3_4)
                        .build()
            }
        }

        fun getInstance() = instance

        private val migration1_2: Migration = object: Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.i("database", "upgrade database from 1 to 2")
                // Column names, types and constraints must match the FollowStatus entity, since
                // Room checks the migrated schema against the entities when opening and throws on
                // any mismatch.
                database.execSQL("CREATE TABLE FollowStatus (`id` TEXT NOT NULL, `status` TEXT NOT NULL, `follow_status` INTEGER NOT NULL, `last_update` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        private val migration2_3: Migration = object: Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.i("database", "upgrade database from 2 to 3")
                // Must match the LoveStatus entity for the same schema check.
                database.execSQL("CREATE TABLE LoveStatus (`id` TEXT NOT NULL, `status` TEXT NOT NULL, `love_status` INTEGER NOT NULL, `last_update` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        private val migration3_4: Migration = object: Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.i("database", "upgrade database from 3 to 4")
                // Must match the Author entity, which keeps its data as a JSON text column.
                database.execSQL("CREATE TABLE Author (`id` TEXT NOT NULL, `json` TEXT NOT NULL, `last_update` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }
    }
}
