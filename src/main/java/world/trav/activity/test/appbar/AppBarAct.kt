/*
 * Hosts the app-bar sample by attaching this package's SimpleFragment, whose text tap moves on to
 * Simple2Fragment.
 */
package world.trav.activity.test.appbar

import android.os.Bundle

import world.trav.uicomponent.base.AppActivity

class AppBarAct:AppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fragment=SimpleFragment()
        attach(appFragment = fragment)
    }
}
