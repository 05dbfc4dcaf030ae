/*
 * Reads and writes LoveStatus rows through the journal DAO, shared through one lazily built
 * instance. load hands back the DAO's Single unchanged, so the caller picks threads and
 * subscribes; save is queued on the disk IO executor and returns before the write happens.
 */
package world.trav.activity.explore.journal.repo.local

import io.reactivex.Single

import world.trav.activity.explore.list.repo.local.JournalDao
import world.trav.database.TravDatabase
import world.trav.util.executor.AppExecutors
import world.trav.util.repo.DataSourceBase

// Singleton object for storing data locally
class LocalLoveStatusDataSource private constructor(
        // Data Access Object to insert items into the database
        private var dao: JournalDao,
        private var appExecutors: AppExecutors
        ):DataSourceBase<LoveStatus> {

    override fun load(id:String):Single<LoveStatus> {
        return dao.loadLoveStatus(id)
    }

    override fun save(data:LoveStatus) {
        // save gives no completion signal, so a load issued right after may still see the earlier
        // row.
        appExecutors.diskIO().execute {
            dao.save(data)
        }
    }


    // *********************************
    // Static members
    // *********************************

    companion object {
        /**
         * Built on first access from the app-wide database and executors.
         */
        val instance:LocalLoveStatusDataSource by lazy {
            LocalLoveStatusDataSource(TravDatabase.instance.journalDao(), AppExecutors.instance)
        }
    }
}
