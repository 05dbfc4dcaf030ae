/*
 * Creates a MyJournalsFragment and hands it to the base activity's transit in onCreate, with no
 * layout or arguments of its own.
 */
package world.trav.activity.test

import android.os.Bundle

import world.trav.activity.myJournals.view.MyJournalsFragment
import world.trav.uicomponent.base.AppActivity

class MyJournalsAct: AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transit(MyJournalsFragment())
    }
}
