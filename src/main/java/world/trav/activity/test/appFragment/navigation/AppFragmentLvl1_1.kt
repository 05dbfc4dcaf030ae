/*
 * Serves as the first level of the navigation test. One button moves the hosting activity to
 * AppFragmentLvl1_2_BASIC, a plain screen. The other moves it to AppFragmentLvl1_2, a container
 * with its own nested stack. Both moves go through the activity's transit.
 */
package world.trav.activity.test.appFragment.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import cc.jalralix.trav.R
import world.trav.uicomponent.base.AppActivity
import world.trav.uicomponent.base.AppFragment

@Suppress("unused")
class AppFragmentLvl1_1 : AppFragment() {
    override fun getTAG(): String = "AppFragmentLvl1_1"

    /**
     * capitalize upper-cases only the first character of the followers string.
     */
    override fun getAppBarTitle(): String = getString(R.string.followers).capitalize()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_test_1_1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the host to be an AppActivity. Any other host throws
        // ClassCastException, and a detached fragment throws because activity is null.
        view.findViewById<Button>(R.id.switch_1_2_BASIC).setOnClickListener {
            (activity as AppActivity).transit(AppFragmentLvl1_2_BASIC())
        }

        view.findViewById<Button>(R.id.switch_nested).setOnClickListener {
            (activity as AppActivity).transit(AppFragmentLvl1_2())
        }
    }
}
