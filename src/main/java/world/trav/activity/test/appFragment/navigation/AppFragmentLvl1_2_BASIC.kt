/*
 * Serves as a plain second-level screen reached from AppFragmentLvl1_1. It has no nested stack,
 * and it only inflates its layout and uses the capitalized followers string as its app bar title.
 */
package world.trav.activity.test.appFragment.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cc.jalralix.trav.R
import world.trav.uicomponent.base.AppFragment

@Suppress("unused")
class AppFragmentLvl1_2_BASIC : AppFragment() {
    override fun getTAG(): String = "AppFragmentLvl1_2_BASIC"

    override fun getAppBarTitle(): String = getString(R.string.followers).capitalize()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_l_2_basic, container, false)
    }
}
