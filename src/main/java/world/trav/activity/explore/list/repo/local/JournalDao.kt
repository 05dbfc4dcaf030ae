/*
 * Room queries and inserts for the cached journal tables. Each read returns only rows whose
 * last_update falls within the past 24 hours, so stale rows are skipped without being deleted.
 */
package world.trav.activity.explore.list.repo.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import io.reactivex.Single
import world.trav.activity.explore.journal.repo.local.Author
import world.trav.activity.explore.journal.repo.local.FollowStatus
import world.trav.activity.explore.journal.repo.local.Journal
import world.trav.activity.explore.journal.repo.local.LoveStatus

@Dao
interface JournalDao {
    /**
     * strftime('%s','now') gives the current time in Unix seconds, so last_update must also be in
     * seconds. The window is 86400 seconds, so a row written 90000 seconds ago is no longer
     * returned.
     */
    @Query("Select * from journal where (strftime('%s','now') - last_update) < (24 * 3600)  and id = :id")
    fun load(id: String): Journal

    @Query("Select * from journalSummary where (strftime('%s','now') - last_update) < (24 * 3600) ")
    fun loadSummaryCache(): List<JournalSummary>

    @Query("Select * from Author where (strftime('%s','now') - last_update) < (24 * 3600)  and id = :id")
    fun loadAuthor(id: String): Single<Author>

    @Query("Select * from LoveStatus where (strftime('%s','now') - last_update) < (24 * 3600)  and id = :id")
    fun loadLoveStatus(id: String): Single<LoveStatus>

    @Query("Select * from FollowStatus where (strftime('%s','now') - last_update) < (24 * 3600)  and id = :id")
    fun loadFollowStatus(id: String): Single<FollowStatus>

    /**
     * REPLACE makes each save an upsert: a row with the same primary key is overwritten.
     */
    @Insert(onConflict = REPLACE)
    fun save(author: Author)

    @Insert(onConflict = REPLACE)
    fun save(loveStatus: LoveStatus)

    @Insert(onConflict = REPLACE)
    fun save(followStatus: FollowStatus)

    @Insert(onConflict = REPLACE)
    fun save(journal: Journal)

    @Insert(onConflict = REPLACE)
    fun save(journalSummary: JournalSummary)
}
