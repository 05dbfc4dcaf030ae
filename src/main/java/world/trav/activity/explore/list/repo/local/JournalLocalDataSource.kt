/*
 * Serves journal summaries cached in the database. Each query runs on the disk executor and each
 * result is delivered on the main thread. A volatile flag lets cancelLoad stop the delivery loop
 * early, and getJournals resets that flag at the start of each load.
 */
package world.trav.activity.explore.list.repo.local

import cc.jalralix.trav.explore.list.model.DiaryJson
import com.google.gson.Gson
import world.trav.activity.explore.journal.repo.local.Journal
import world.trav.activity.explore.list.repo.JournalDataSource
import world.trav.util.Log
import world.trav.util.NoCacheException
import world.trav.util.executor.AppExecutors

class JournalLocalDataSource(private val appExecutors: AppExecutors, private val journalDao: JournalDao) : JournalDataSource {
    companion object {
        private var instance: JournalLocalDataSource? = null
        fun getInstance(appExecutors: AppExecutors, journalDao: JournalDao): JournalLocalDataSource? {
            if(instance == null) { instance = JournalLocalDataSource(appExecutors, journalDao) }
            return  instance
        }
    }
    /**
     * Written by cancelLoad and getJournals and read on the disk thread, so volatile keeps the
     * latest value visible there.
     */
    @Volatile
    var load = true
    override fun save(journal: Journal) {
        appExecutors.diskIO().execute(object : Runnable {
            override fun run() {
                Log.i("database", "saving journal: id ${journal.id},json: ${journal.json}")
                journalDao.save(journal)
            }
        })
    }
    override fun save(journalSummary: JournalSummary) {
        appExecutors.diskIO().execute(object : Runnable {
            override fun run() {
                Log.i("database", "saving journalSummary: id ${journalSummary.id}," +
                        "json: ${journalSummary.json}")
                journalDao.save(journalSummary)
            }
        })
    }

    override fun getJournals(callback: JournalDataSource.GetJournalsCallback) {
        load = true
        appExecutors.diskIO().execute(object : Runnable {
            override fun run() {
                val journalSummaryList = journalDao.loadSummaryCache()
                // An empty or fully expired cache reports NoCacheException. The loop below then
                // runs zero times, so no journal follows the error.
                if(journalSummaryList.isEmpty()) {
                    appExecutors.mainThread().execute(object : Runnable {
                        override fun run() {
                            callback.onErrorResponse(NoCacheException())
                        }
                    })
                }
                for(journalSummary in journalSummaryList) {
                    // Each summary's JSON is parsed back into the DiaryJson type the repository
                    // serialized, with one main-thread post per journal.
                    val journal = Gson().fromJson(journalSummary.json, DiaryJson::class.java)
                    appExecutors.mainThread().execute(object : Runnable {
                        override fun run() {
                            callback.onResponse(journal)
                        }
                    })
                    // Checked after each post, so a cancel stops the loop before the next row is
                    // parsed. Posts already queued still reach the callback.
                    if(!load) break
                }
            }
        })

    }

    override fun cancelLoad() {
        load = false
    }
    override fun getJournalIds(callback: JournalDataSource.GetJournalIdsCallback) { }
    override fun getJournals(ids: Array<Int>, callback: JournalDataSource.GetJournalsCallback) { }
}
