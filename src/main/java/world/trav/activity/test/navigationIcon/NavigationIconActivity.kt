package world.trav.activity.test.navigationIcon

import android.os.Bundle
import android.widget.FrameLayout

import cc.jalralix.trav.R

import world.trav.uicomponent.base.AppActivity
import world.trav.uicomponent.base.LoadingFragment

/**
 * Test activity to insert and remove navigation icon (up) listener and arrow
 */
class NavigationIconActivity: AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        attach(LoadingFragment())

        // LoadingFragment stays for one second before being replaced; if fragmentHolder is
        // missing, the transit never happens.
        findViewById<FrameLayout>(R.id.fragmentHolder)?.postDelayed({
            transit(TestNoNavigationFragment())
        }, 1000)
    }



}
