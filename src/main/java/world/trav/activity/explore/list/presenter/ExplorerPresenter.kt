/*
 * Connects the explore list screen to the journal repository. Building it starts a load, each
 * journal the repository delivers is added to the view one at a time, and any failure is passed to
 * the view.
 */
package world.trav.activity.explore.list.presenter

import cc.jalralix.trav.explore.list.model.DiaryJson
import world.trav.activity.explore.list.repo.JournalDataSource
import world.trav.activity.explore.list.repo.JournalRepo
import world.trav.activity.explore.list.view.ExplorerView
import world.trav.util.Log

class ExplorerPresenter(private val repo: JournalRepo?, private val view: ExplorerView) {
    init {
        // Loading begins while the constructor runs, so the view must already accept journals. A
        // null repo means nothing loads and no callback ever fires.
        loadJournals()
    }
    fun loadJournals() {
        repo?.getJournals(object : JournalDataSource.GetJournalsCallback {
            override fun onResponse(journal: DiaryJson) {
                Log.i("journal", "jid:${journal.id},j:${journal.toString()}")
                view.addJournal(journal)
            }

            override fun onErrorResponse(throwable: Throwable) {
                // Display error message
                view.showError(throwable)
            }
        })
    }
    fun cancelLoad() {
        repo?.cancelLoad()
    }
}
