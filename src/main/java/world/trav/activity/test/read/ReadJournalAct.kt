/*
 * Opens one journal straight on the read screen for testing. onCreate calls load, which asks
 * JournalRepo for journals, and each onResponse delivers a single DiaryJson. A match is put into a
 * bundle under App.DIARY and attached as a ReadFragment. Errors are only logged, so the screen
 * stays without a fragment.
 */
package world.trav.activity.test.read

import android.os.Bundle

import cc.jalralix.trav.explore.list.model.DiaryJson

import world.trav.App
import world.trav.activity.explore.list.repo.JournalDataSource
import world.trav.activity.explore.list.repo.JournalRepo
import world.trav.activity.read.view.ReadFragment
import world.trav.uicomponent.base.AppActivity
import world.trav.util.Log

/**
 * Opening Journal directly on to the read page
 * Not using for application, use for testing
 */
class ReadJournalAct:AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        load()
    }

    fun attachFragment(journal: DiaryJson) {
        val fragment = ReadFragment()
        val bundle = Bundle()
        bundle.putParcelable(App.DIARY, journal)
        fragment.arguments = bundle

        attach(fragment)
    }

    fun load() {
        // If provide returns null, the safe call skips the request and nothing is ever attached.
        JournalRepo.provide(this)?.getJournals(object: JournalDataSource.GetJournalsCallback{
            override fun onResponse(journal: DiaryJson) {
                // only the fixed test journal is opened
                if (journal.id == "187") {
                    attachFragment(journal)
                }
            }

            override fun onErrorResponse(throwable: Throwable) {
                Log.wtf("on error response")
            }

        })
    }


}
