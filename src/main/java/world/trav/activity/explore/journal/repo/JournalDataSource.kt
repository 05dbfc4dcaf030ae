/*
 * Declares the operations a journal source offers, with callback and Observable styles side by
 * side.
 */
package world.trav.activity.explore.journal.repo

import cc.jalralix.trav.explore.diary.MobileDiaryJson

import io.reactivex.Observable

import world.trav.activity.explore.journal.repo.local.Journal

interface JournalDataSource{



    /**
     * Delivers a remote journal as MobileDiaryJson.
     */
    interface GetJournalCallback{
        fun onResponse(journal: MobileDiaryJson)
        fun onErrorResponse(throwable: Throwable)
    }

    /**
     * Delivers a stored Journal entity.
     */
    interface LoadJournalCallback{
        fun onLoad(journal: Journal)
        fun onErrorLoad(throwable: Throwable)
    }

    fun load(did: String, callback: LoadJournalCallback)
    fun save(journal: Journal)
    fun getJournalById(did: String): Observable<MobileDiaryJson>
    /**
     * Takes a visitor id vid in addition to the journal id.
     */
    fun getJournalAsVisitor(did: String, vid: String): Observable<MobileDiaryJson>
    fun getJournalByPassPrivacyCheck(did: String): Observable<MobileDiaryJson>
}
