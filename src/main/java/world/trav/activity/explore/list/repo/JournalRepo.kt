/*
 * Loads the explore journal list in two remote steps: first the id list, then the journals for
 * those ids. Each journal is cached locally as a JSON summary before it is passed on. When the id
 * request fails with no network or a socket timeout, cached summaries from the local source are
 * used instead, and other failures go straight to the caller. One shared instance is built lazily
 * from a context.
 */
package world.trav.activity.explore.list.repo

import android.content.Context
import cc.jalralix.trav.explore.list.model.DiaryJson
import com.google.gson.Gson
import java.net.SocketTimeoutException
import world.trav.activity.explore.journal.repo.local.Journal
import world.trav.activity.explore.list.repo.local.JournalLocalDataSource
import world.trav.activity.explore.list.repo.local.JournalSummary
import world.trav.activity.explore.list.repo.remote.RemoteJournalDataSource
import world.trav.database.TravDatabase
import world.trav.network.HttpClient
import world.trav.network.NoNetworkException
import world.trav.util.Log
import world.trav.util.executor.AppExecutors

class JournalRepo(val localDataSource: JournalDataSource?, val
remoteDataSource: JournalDataSource) : JournalDataSource {
    companion object {
        /**
         * Shared instance: set by init and returned by provide on later calls.
         */
        private var instance: JournalRepo? = null
        private fun init(localJournalDataSource: JournalDataSource?,
                         remoteJournalDataSource: JournalDataSource): JournalRepo? {
            return JournalRepo(localJournalDataSource, remoteJournalDataSource).apply { instance = this }
        }
        /**
         * Builds the instance only on the first call with a non-null context, and ignores the
         * context after that. A call with a null context before any instance exists returns null.
         */
        fun provide(context: Context?): JournalRepo? {
            return if(instance == null && context != null) {
                init(JournalLocalDataSource.getInstance(AppExecutors(), TravDatabase.getInstance().journalDao()),
                        RemoteJournalDataSource(HttpClient.getInstance(context))).apply { instance = this }
            } else instance
        }
    }
    override fun getJournals(callback: JournalDataSource.GetJournalsCallback) {
        // The per-journal request is made only after the id request succeeds, and it uses exactly
        // the ids that request returned.
        remoteDataSource.getJournalIds(object : JournalDataSource.GetJournalIdsCallback {
            override fun onResponse(jids: Array<Int>) {
                Log.i("journal", "load journal from remote")
                remoteDataSource.getJournals(jids, object : JournalDataSource.GetJournalsCallback{
                    override fun onResponse(journal: DiaryJson) {
                        // The journal is stored as a summary keyed by its id, which is the JSON
                        // the local getJournals later parses back. A null local source skips
                        // caching but still delivers the journal.
                        val s = Gson().toJson(journal)
                        localDataSource?.save(JournalSummary(journal.id, s))
                        Log.i("journal","save journal: ${s}")
                        callback.onResponse(journal)
                    }
                    override fun onErrorResponse(throwable: Throwable) {
                        Log.e("journal","failed to load journal list from remote: ${throwable.message}")
                        callback.onErrorResponse(throwable)
                    }

                })
            }
            override fun onErrorResponse(throwable: Throwable) {
                // Only these two failures fall back to the cache. Any other throwable from the id
                // request is forwarded unchanged.
                val noNetwork = throwable is NoNetworkException
                val socketTimeout = throwable is SocketTimeoutException
                if (noNetwork || socketTimeout) {
                    if (noNetwork) {
                        Log.i("journal", "load journal from local due to no network Exception")
                    } else {
                        Log.i("journal", "load journal from local due to socketTimeoutException")
                    }
                    localDataSource?.getJournals(object : JournalDataSource.GetJournalsCallback{
                        override fun onResponse(journal: DiaryJson) {
                            Log.i("journal", "load journal from database: jid = ${journal.id}")
                            callback.onResponse(journal)
                        }
                        override fun onErrorResponse(throwable: Throwable) {
                            callback.onErrorResponse(throwable)
                        }
                    })
                } else {
                    Log.e("journal", "failed to load journal id from remote: ${throwable.message}")
                    callback.onErrorResponse(throwable)
                }
            }
        })
    }
    override fun cancelLoad() {
        // Only the remote source is cancelled. A local fallback that is already running is not
        // stopped here.
        remoteDataSource.cancelLoad()
    }
    override fun getJournalIds(callback: JournalDataSource.GetJournalIdsCallback) { }
    override fun getJournals(ids: Array<Int>, callback: JournalDataSource.GetJournalsCallback) { }
    override fun save(journal: Journal) { }
    override fun save(journalSummary: JournalSummary) { }
}
