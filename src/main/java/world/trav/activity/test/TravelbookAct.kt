package world.trav.activity.test

import android.os.Bundle

import world.trav.activity.travelbook.v2.view.TravelbookFragment
import world.trav.uicomponent.base.AppActivity

class TravelbookAct: AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This activity has no layout of its own and only hosts the fragment.
        attach(TravelbookFragment())
    }
}
