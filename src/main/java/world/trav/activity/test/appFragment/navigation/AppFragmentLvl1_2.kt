/*
 * Acts as a container for a nested navigation stack. Once its view exists it attaches
 * AppFragmentLvl2_1. That child's button then asks this fragment to transit, so the moves stay
 * inside the container. Its view model is an empty anonymous AppViewModel, which is why both load
 * handlers do nothing.
 */
package world.trav.activity.test.appFragment.navigation

import android.os.Bundle
import android.view.View
import cc.jalralix.trav.R
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.container.ContainerFragment

@Suppress("unused")
class AppFragmentLvl1_2 : ContainerFragment<String, String>() {
    override fun getTAG(): String = "AppFragmentLvl1_2"

    override fun getAppBarTitle(): String = getString(R.string.followers).capitalize()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // AppFragmentLvl2_1 becomes the first screen of this container's own stack, after the base
        // setup in super.onViewCreated.
        attach(AppFragmentLvl2_1())
    }

    // Only a container for the nested stack: nothing is loaded, so the view model never posts.
    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<String, String> =
            object : AppViewModel<String, String>(activity!!.application) {}

    override fun handleLoad(data: String) {}

    override fun handleLoadError(e: String) {}
}
