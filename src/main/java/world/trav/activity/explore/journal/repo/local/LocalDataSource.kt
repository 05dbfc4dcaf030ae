/*
 * JournalDataSource backed by the app database, whose save and load run on the disk IO executor
 * through JournalDao. A single instance is created lazily and shared.
 */
package world.trav.activity.explore.journal.repo.local

import cc.jalralix.trav.explore.diary.MobileDiaryJson
import io.reactivex.Observable
import world.trav.activity.explore.journal.repo.JournalDataSource
import world.trav.activity.explore.list.repo.local.JournalDao
import world.trav.database.TravDatabase
import world.trav.util.NoCacheException
import world.trav.util.executor.AppExecutors

class LocalDataSource private constructor(private var dao: JournalDao, private val appExecutors: AppExecutors) : JournalDataSource {


    companion object {
        /**
         * The JvmName keeps this property's generated getter from clashing with the getInstance
         * function on the JVM. lazy builds the instance on first access, with synchronized
         * initialization by default.
         */
        @get:JvmName("lazyInstance") private val instance: LocalDataSource by lazy {
            LocalDataSource(TravDatabase.instance.journalDao(), AppExecutors.instance)
        }
        fun getInstance(): LocalDataSource { return instance }
    }

    override fun getJournalByPassPrivacyCheck(did: String): Observable<MobileDiaryJson> {
        TODO("not implemented")
    }

    override fun getJournalAsVisitor(did: String, vid: String): Observable<MobileDiaryJson> {
        TODO("not implemented")
    }

    override fun getJournalById(did: String): Observable<MobileDiaryJson> {
        TODO("not implemented")
    }

    /**
     * Returns before the row is written, so a load issued right after may not see it yet.
     */
    override fun save(journal: Journal) {
        appExecutors.diskIO().execute {
            dao.save(journal)
        }
    }

    /**
     * The callback runs on the disk IO thread, not the caller's thread. A missing row is reported
     * through onErrorLoad as a NoCacheException rather than as a null journal.
     */
    override fun load(did: String, callback: JournalDataSource.LoadJournalCallback) {
        appExecutors.diskIO().execute {
            val journal = dao.load(did)
            if (journal != null) {
                callback.onLoad(journal)
            } else {
                callback.onErrorLoad(NoCacheException())
            }
        }
    }
}
