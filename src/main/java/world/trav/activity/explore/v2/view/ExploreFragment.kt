/*
 * Shows the journal explore screen on top of LoadFragment. This class supplies the loading and
 * error screens, and swaps in ExploreListFragment once journal data arrives. ViewModelProviders
 * keeps the view model across recreation. A restore flag written in onSaveInstanceState tells a
 * recreated fragment to skip the loading screen and not start another load. A load starts only on
 * a fresh start with no journal loaded yet, or from retry on the error screen.
 */
package world.trav.activity.explore.v2.view

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import cc.jalralix.trav.R
import cc.jalralix.trav.explore.list.model.DiaryJson

import timber.log.Timber

import world.trav.activity.explore.v2.viewModel.ExploreViewModel
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.CleanErrorFragment
import world.trav.uicomponent.base.CleanLoadingFragment
import world.trav.uicomponent.base.ErrorFragment
import world.trav.uicomponent.base.LoadFragment
import world.trav.uicomponent.base.LoadingFragment

class ExploreFragment : LoadFragment<DiaryJson,String>() {


    companion object {
        const val TAG = "ExploreFragment"
    }

    /**
     * Set in onCreate from the saved bundle. It is false on a first start.
     */
    private var restore: Boolean = false

    override fun getTAG(): String {
        return TAG
    }

    /**
     * Each call builds a new CleanLoadingFragment and passes the app bar title under "title", so
     * retry gets its own instance.
     */
    override fun getLoadingFragment(): LoadingFragment {
        val fragment = CleanLoadingFragment()
        val bundle = Bundle()
        bundle.putString("title",getAppBarTitle())
        fragment.arguments = bundle
        return fragment
    }

    /**
     * After rotation restore is true, so this returns false and no loading screen is shown.
     */
    override fun toShowLoading(): Boolean{
        return !restore
    }


    /**
     * Assigned in onCreateViewModel. handleLoadError reads it, so errors must not be handled
     * before then.
     */
    private lateinit var exploreViewModel: ExploreViewModel

    /**
     * A load starts only when both checks pass. For example, on first open restore is false and
     * hasLoadedJournal is false, so it loads. After rotation restore is true, so the kept view
     * model is returned untouched.
     */
    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<DiaryJson,String> {
        exploreViewModel = ViewModelProviders.of(this).get(ExploreViewModel::class.java)
        if(!restore) {
            if (!exploreViewModel.hasLoadedJournal) exploreViewModel.loadJournals()
        }
        return  exploreViewModel
    }

    override fun handleLoadError(e: String) {
        // The error screen is shown only until a first journal has loaded. Later errors are
        // ignored, and the list already shown stays.
        if(!exploreViewModel.hasLoadedJournal) {
            val fragment = CleanErrorFragment()
            fragment.setCallback(object : ErrorFragment.Callback {
                override fun onRetryClick() {
                    // The loading screen is shown before the reload, in the same order as a first
                    // load.
                    showLoading(this@ExploreFragment.getLoadingFragment())
                    this@ExploreFragment.exploreViewModel.loadJournals()
                }
            })
            showLoadError(fragment)
        }
    }

    override fun handleLoad(data: DiaryJson) {
        Timber.d("handleload")
         // The DiaryJson itself is not used. Each result calls attachOnce with a new
         // ExploreListFragment.
         attachOnce(ExploreListFragment())
    }
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        Timber.d("on attach")
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or key gives false. Only state written by onSaveInstanceState holds
        // true.
        restore = savedInstanceState?.getBoolean("restore", false)?:false
        // Without this flag, onCreateOptionsMenu is never called and explore_menu never appears.
        setHasOptionsMenu(true)
        Timber.d("oncreate")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("ondestoryview")
    }
    override fun onDestroy() {
        super.onDestroy()
        Timber.d("ondestory")
    }


    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.explore_menu,menu)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flag is written before super saves the state, so any recreation from this bundle
        // reads restore as true.
        outState.putBoolean("restore",true)
        super.onSaveInstanceState(outState)
    }
}
