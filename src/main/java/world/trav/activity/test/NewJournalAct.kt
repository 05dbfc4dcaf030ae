/*
 * Creates a NewJournalFragment and hands it to the base activity's attach in onCreate, with no
 * layout or arguments of its own.
 */
package world.trav.activity.test

import android.os.Bundle

import world.trav.activity.newJournal.view.NewJournalFragment
import world.trav.uicomponent.base.AppActivity

class NewJournalAct: AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        attach(NewJournalFragment())
    }
}
