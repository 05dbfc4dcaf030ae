/*
 * Shows the app menu screen and delays the menu list until AppMenuViewModel has finished loading.
 * The load starts only when the fragment is first created. After it has been saved and restored,
 * the view model is reused and no new load starts. When data arrives, handleLoad attaches
 * MenuListFragment. That child reads the same view model.
 */
package world.trav.activity.appMenu.view

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import cc.jalralix.trav.R
import world.trav.activity.appMenu.viewModel.AppMenuViewModel
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.LoadFragment

class AppMenuFragment: LoadFragment<String, String>() {

    /**
     * True only after the fragment has been recreated from a saved bundle. onCreate sets it before
     * onCreateViewModel reads it.
     */
    private var restore = false

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<String, String> {
        val viewModel = ViewModelProviders.of(this)[AppMenuViewModel::class.java]

        // On recreation the view model scoped to this fragment keeps its earlier state, so a
        // second load is skipped.
        if (!restore) {
            viewModel.load()
        }

        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        restore = savedInstanceState?.getBoolean("restore") ?: false
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Nothing is inflated here. This only hides an explore item already added to the menu
        // elsewhere.
        menu?.findItem(R.id.menu_explore)?.isVisible = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearNavigationIcon()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Always written as true, so any bundle saved here makes the next creation skip the load.
        outState.putBoolean("restore", true)
        super.onSaveInstanceState(outState)
    }

    override fun getTAG(): String {
        return "AppMenu"
    }

    override fun toShowLoading(): Boolean {
        return false
    }

    /**
     * Load errors are ignored and no message is shown.
     */
    override fun handleLoadError(e: String) {

    }

    override fun handleLoad(data: String) {
        // The loaded string itself is not used. Its arrival only triggers attaching the list.
        attachOnce(MenuListFragment())
    }
}
