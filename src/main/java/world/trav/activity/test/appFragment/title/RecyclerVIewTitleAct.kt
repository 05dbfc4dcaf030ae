/*
 * Shows the recycler-view title sample by attaching a SimpleFragment from this package once the
 * activity is created.
 */
package world.trav.activity.test.appFragment.title

import android.os.Bundle

import world.trav.uicomponent.base.AppActivity

class RecyclerVIewTitleAct:AppActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment=SimpleFragment()
        attach(fragment)
    }
}
