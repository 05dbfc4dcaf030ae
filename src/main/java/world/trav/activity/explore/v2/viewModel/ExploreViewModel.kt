/*
 * Loads explore journals from the repository and keeps them in an in-memory cache published
 * through LiveData. Each journal from the repo callback is posted on payload, appended to the
 * cache, and then the whole cache is reposted on cache. Errors post on payloadError. The class
 * also holds a Parcelable RecyclerView state for callers to restore, and lets callers cancel a
 * load in progress.
 */
package world.trav.activity.explore.v2.viewModel

import android.app.Application
import android.arch.lifecycle.MutableLiveData
import android.os.Parcelable

import cc.jalralix.trav.explore.list.model.DiaryJson

import world.trav.activity.explore.list.repo.JournalDataSource
import world.trav.activity.explore.list.repo.JournalRepo
import world.trav.uicomponent.base.AppViewModel
import world.trav.util.Log

class ExploreViewModel(app: Application) : AppViewModel<DiaryJson, String>(app) {
    /**
     * repo may be null; every use is a safe call, so without a repo a load only resets the cache.
     */
    private val repo = JournalRepo.provide(app)
    /**
     * Within one load, the same list instance is posted after each append, so observers see one
     * object that grows.
     */
    private var journals = arrayListOf<DiaryJson>()
    private var journalDataHolder: MutableLiveData<ArrayList<DiaryJson>> = MutableLiveData()
    /**
     * Becomes true only after loadJournals has appended at least one journal, and nothing here
     * sets it back to false.
     */
    var hasLoadedJournal = false
        private set
    /**
     * Counts the journals received so far in the current load.
     */
    val cacheSize: Int
        get() = this.journals.size
    /** Set when the latest loadJournals failed, so a wait for the cache can stop. */
    @Volatile var loadFailed = false
        private set

    /**
     * Clears the cache, then emits each journal on payload as it arrives, appends it to the cache
     * and republishes the cache.
     */
    fun loadJournals() {
        // The list is replaced before the request, so cacheSize restarts at 0.
        journals = arrayListOf()
        // The flag is reset so that a waiter does not see the failure of an earlier load.
        loadFailed = false
        Log.i("load journals")
        repo?.getJournals(object : JournalDataSource.GetJournalsCallback {
            override fun onResponse(j: DiaryJson) {
                Log.i("journal", "jid:" + j.id + ",j:" + j.toString())
                payload.postValue(j)
                journals.add(j)
                refreshFromCache()
                hasLoadedJournal = true
            }

            override fun onErrorResponse(error: Throwable) {
                loadFailed = true
                payloadError.postValue("")
            }
        })
    }

    fun refreshFromCache() {
        Log.i("refreshFromCache, journals size: " + journals.size)
        // postValue can be called from any thread. If several posts happen before the main thread
        // runs, observers get only the latest value.
        journalDataHolder.postValue(journals)
    }

    /**
     * Like loadJournals, but leaves hasLoadedJournal untouched.
     */
    fun refreshFromCacheWhenReady() {
        journals = arrayListOf()
        Log.i("load journals")
        repo?.getJournals(object : JournalDataSource.GetJournalsCallback {
            override fun onResponse(j: DiaryJson) {
                Log.i("journal", "jid:" + j.id + ",j:" + j.toString())
                payload.postValue(j)
                journals.add(j)
                refreshFromCache()
            }

            // Unlike loadJournals, this error path leaves loadFailed unchanged.
            override fun onErrorResponse(error: Throwable) {
                payloadError.postValue("")
            }
        })
    }

    val cache: MutableLiveData<ArrayList<DiaryJson>>
        get() = this.journalDataHolder

    fun cancelLoad() {
        // Does nothing when repo is null.
        repo?.cancelLoad()
    }

    var recyclerViewState: Parcelable? = null
        private set

    fun saveRecyclerViewState(state: Parcelable) {
        this.recyclerViewState = state
    }
}
