/*
 * Wraps JournalRepoBase so that results reach the caller through a GetJournalCallback.
 */
package world.trav.activity.explore.journal.repo

import cc.jalralix.trav.explore.diary.MobileDiaryJson

import world.trav.activity.explore.journal.repo.local.LocalDataSource
import world.trav.activity.explore.journal.repo.remote.RemoteDataSource

class JournalRepo private constructor (
        var local: JournalDataSource,
        var remote: JournalDataSource
): JournalRepoBase(local, remote){
    /**
     * Holds only one callback, so a later getData call replaces it and any pending result goes to
     * the newer caller.
     */
    private lateinit var callback: JournalDataSource.GetJournalCallback

    companion object {
        @get:JvmName("lazyInstance") private val instance: JournalRepo by lazy {
            JournalRepo(
                    LocalDataSource.getInstance(),
                    RemoteDataSource.getInstance()
            )
        }
        fun getInstance(): JournalRepo { return instance }
    }

    /**
     * Stores the callback before delegating, so that onData and onFailure can reach it.
     */
    override fun getData(did: String, vid: String?, inviteFollow: Boolean, callback: JournalDataSource.GetJournalCallback) {
        this.callback = callback
        super.getData(did, vid, inviteFollow)
    }

    /**
     * Throws UninitializedPropertyAccessException if reached before any getData call has set
     * callback.
     */
    override fun onData(data: MobileDiaryJson) {
       callback.onResponse(data)
    }

    override fun onFailure(throwable: Throwable) {
        callback.onErrorResponse(throwable)
    }


}
