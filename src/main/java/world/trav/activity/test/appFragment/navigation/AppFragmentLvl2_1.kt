/*
 * Serves as the first screen inside AppFragmentLvl1_2's nested stack. Its button asks the parent
 * fragment, not the activity, to transit to AppFragmentLvl2_2. The new screen therefore replaces
 * this one inside the container while the outer stack stays as it is.
 */
package world.trav.activity.test.appFragment.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import cc.jalralix.trav.R
import world.trav.uicomponent.base.AppFragment

class AppFragmentLvl2_1 : AppFragment() {
    override fun getTAG(): String = "AppFragmentLvl1_1"

    override fun getAppBarTitle(): String = getString(R.string.followers).capitalize()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_test_2_1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the parent to be an AppFragment. A missing parent or one of another
        // type throws.
        view.findViewById<Button>(R.id.button8).setOnClickListener {
            (parentFragment as AppFragment).transit(AppFragmentLvl2_2())
        }
    }
}
