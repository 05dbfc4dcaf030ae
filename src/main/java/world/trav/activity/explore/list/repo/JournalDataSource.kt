/*
 * Defines the contract shared by the repository and its local and remote sources. Journals arrive
 * one per callback, ids arrive together as one array, and cancelLoad stops a load that is running.
 */
package world.trav.activity.explore.list.repo

import cc.jalralix.trav.explore.list.model.DiaryJson
import world.trav.activity.explore.journal.repo.local.Journal
import world.trav.activity.explore.list.repo.local.JournalSummary

interface JournalDataSource {
    fun save(journal: Journal): Unit
    fun save(journalSummary: JournalSummary): Unit
    fun getJournals(callback: GetJournalsCallback)
    fun getJournals(ids: Array<Int>, callback: GetJournalsCallback)
    fun getJournalIds(callback: GetJournalIdsCallback)
    fun cancelLoad()
    interface GetJournalsCallback {
        fun onResponse(journal: DiaryJson)
        fun onErrorResponse(throwable: Throwable)
    }
    interface GetJournalIdsCallback {
        fun onResponse(jids: Array<Int>)
        fun onErrorResponse(throwable: Throwable)
    }

}
