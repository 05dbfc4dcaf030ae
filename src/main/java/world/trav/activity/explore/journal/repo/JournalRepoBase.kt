/*
 * Loads a journal from the remote source by one of three routes and caches each successful result
 * as JSON in the local source. When the remote call fails with no network or a timeout, it falls
 * back to that cache. getData picks the route and records the id for any later fallback. It
 * subscribes on the IO scheduler and receives results on the Android main thread. Subclasses get
 * the outcome through onData or onFailure, and cache callbacks are also posted to the main thread
 * with scheduleDirect.
 */
package world.trav.activity.explore.journal.repo

import cc.jalralix.trav.explore.diary.MobileDiaryJson
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.SocketTimeoutException
import world.trav.activity.explore.journal.repo.local.Journal
import world.trav.network.NoNetworkException
import world.trav.util.Log

abstract class JournalRepoBase(private val local: JournalDataSource, private val remote: JournalDataSource) {

    /**
     * Each getData call sets this and onGetFailed reads it, so if a second getData starts before
     * the first one fails, the fallback looks up the newer id.
     */
    private lateinit var did: String

    protected fun getData(did: String, vid: String?, inviteFollow: Boolean = false) {
        this.did = did
        // The branches are checked in order, so inviteFollow wins over vid: getData("d1", "v1",
        // true) still takes the privacy-check route.
        when {
            inviteFollow -> {
                Log.i("view_journal", "load journal from pass privacy check")
                remote.getJournalByPassPrivacyCheck(did)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ data ->
                            onGetSuccess(data)
                        }, { e ->
                            onGetFailed(e)
                        })
            }

            vid != null -> {
                Log.i("view_journal", "load journal from journal as visitor")
                remote.getJournalAsVisitor(did, vid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ data ->
                            onGetSuccess(data)
                        }, { e ->
                            onGetFailed(e)
                        })
            }

            else -> {
                Log.i("view_journal", "load journal from journal by id")
                remote.getJournalById(did)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ data ->
                            onGetSuccess(data)
                        }, { e ->
                            onGetFailed(e)
                        })
            }
        }
    }

    private fun onGetSuccess(data: MobileDiaryJson) {
        Log.i("view_journal", "load journal from remote")
        // The whole response is stored as JSON under data.id so that onGetFailed can rebuild it
        // with Gson when offline.
        val journalString = Gson().toJson(data)
        local.save(Journal(data.id, journalString))
        // onData runs right after the save is issued and does not wait for the write to finish.
        onData(data)
    }

    // Falls back to the locally cached journal when the network is missing or times out
    private fun onGetFailed(throwable: Throwable) {
        val isNoNetwork = throwable is NoNetworkException
        // Any other error, such as a server error, goes straight to onFailure without reading the
        // cache.
        if (isNoNetwork || throwable is SocketTimeoutException) {
            if (isNoNetwork) {
                Log.i("view_journal", "load journal from local due to no network Exception")
            } else {
                Log.i("view_journal", "load journal from local due to socketTimeoutException")
            }
            local.load(did, object : JournalDataSource.LoadJournalCallback {
                override fun onLoad(journal: Journal) {
                    Log.i("view_journal", "load journal from database: jid = ${journal.id}")
                    val json = Gson().fromJson(journal.json, MobileDiaryJson::class.java)
                    AndroidSchedulers.mainThread().scheduleDirect { onData(json) }
                }

                override fun onErrorLoad(throwable: Throwable) {
                    Log.i("view_journal", "no data loaded from database for jid: $did")
                    AndroidSchedulers.mainThread().scheduleDirect { onFailure(throwable) }
                }
            })
        } else {
            onFailure(throwable)
        }
    }

    abstract fun getData(did: String, vid: String?, inviteFollow: Boolean = false, callback: JournalDataSource.GetJournalCallback)
    /**
     * Receives a journal from the remote source or the cache, delivered on the main thread in both
     * cases.
     */
    abstract fun onData(data: MobileDiaryJson)
    /**
     * Receives the remote error for failures that are neither network nor timeout, or the cache
     * error when no cached copy exists.
     */
    abstract fun onFailure(throwable: Throwable)
}
