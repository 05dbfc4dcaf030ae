/*
 * Starts the navigation test by attaching AppFragmentLvl1_1 as the first fragment once the
 * activity is created.
 */
package world.trav.activity.test.appFragment.navigation

import android.os.Bundle
import world.trav.uicomponent.base.AppActivity

/**
 * see [world.trav.uicomponent.base.AppFragment]
 */
@Suppress("unused")
class AppFragmentAct : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        attach(AppFragmentLvl1_1())
    }
}
