/*
 * Local store for follow statuses built on JournalDao: load hands back the DAO's Single directly,
 * and save writes on the disk IO executor without waiting for the write to finish.
 */
package world.trav.activity.explore.journal.repo.local

import io.reactivex.Single
import world.trav.activity.explore.list.repo.local.JournalDao
import world.trav.database.TravDatabase
import world.trav.util.executor.AppExecutors
import world.trav.util.repo.DataSourceBase

class LocalFollowStatusDataSource private constructor(private var dao: JournalDao, private val appExecutors: AppExecutors) : DataSourceBase<FollowStatus> {

    companion object {
        /**
         * JvmName avoids a clash between the property's getter and getInstance; the instance is
         * built on first access.
         */
        @get:JvmName("lazyInstance") private val instance: LocalFollowStatusDataSource by lazy {
            LocalFollowStatusDataSource(TravDatabase.instance.journalDao(), AppExecutors.instance)
        }
        fun getInstance(): LocalFollowStatusDataSource { return instance }
    }

    override fun load(id: String): Single<FollowStatus> {
        // No scheduler is applied here, so the subscriber decides which thread the query runs on.
        return dao.loadFollowStatus(id)
    }

    override fun save(data: FollowStatus) {
        appExecutors.diskIO().execute {
            dao.save(data)
        }
    }
}
