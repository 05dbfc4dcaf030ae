/*
 * Serves as the second screen of the nested stack, reached from AppFragmentLvl2_1 through its
 * parent container. It only inflates its layout and uses the capitalized followers string as its
 * app bar title.
 */
package world.trav.activity.test.appFragment.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cc.jalralix.trav.R
import world.trav.uicomponent.base.AppFragment

class AppFragmentLvl2_2 : AppFragment() {
    override fun getTAG(): String = "AppFragmentLvl2_2"

    override fun getAppBarTitle(): String = getString(R.string.followers).capitalize()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_test_2_2, container, false)
    }
}
