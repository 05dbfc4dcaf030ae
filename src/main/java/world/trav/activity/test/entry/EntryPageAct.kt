/*
 * Hosts an EntryFragment in an activity by handing a new instance to the base class's attach once
 * super.onCreate has run.
 */
package world.trav.activity.test.entry

import android.os.Bundle

import world.trav.activity.entry.view.EntryFragment
import world.trav.uicomponent.base.AppActivity

class EntryPageAct : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        attach(EntryFragment())

    }
}
