/*
 * Hosts the v2 ExploreFragment in an activity by passing a fresh instance to the base class's
 * attach after super.onCreate.
 */
package world.trav.activity.test.explore

import android.os.Bundle

import world.trav.activity.explore.v2.view.ExploreFragment
import world.trav.uicomponent.base.AppActivity

class ExploreAct : AppActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        attach(ExploreFragment())
    }
}
