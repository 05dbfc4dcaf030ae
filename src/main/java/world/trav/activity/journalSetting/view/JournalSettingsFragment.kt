/*
 * Shows the journal settings screen inside a LoadFragment. Its view model posts an empty payload
 * at once, and handleLoad answers by attaching a SettingListFragment. An optional lifecycle-owner
 * fragment is passed on to that child, so setLifeCycleOwner must be called before the load is
 * handled. Back presses are forwarded to the child before the base class handles them.
 */
package world.trav.activity.journalSetting.view

import android.app.Application
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.LoadFragment

class JournalSettingsFragment : LoadFragment<String, String>() {

    private lateinit var simpleViewModel: SimpleViewModel
    private var lifeCycleOwner: Fragment? = null

    fun setLifeCycleOwner(fragment: Fragment) {
        lifeCycleOwner = fragment
    }

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<String, String> {
        simpleViewModel =
                ViewModelProviders.of(this).get(SimpleViewModel::class.java)

        simpleViewModel.load()

        return simpleViewModel
    }

    override fun handleLoad(data: String) {
        val fragment = SettingListFragment()
        // The owner is forwarded only if setLifeCycleOwner was called beforehand.
        if (lifeCycleOwner != null) {
            fragment.setLifeCycleOwner(lifeCycleOwner!!)
        }

        attachOnce(fragment)
    }

    override fun onBackPressed(): Boolean {
        // The child is found by its "SettingListFragment" tag. Its own return value is ignored,
        // and the result always comes from the base class.
        val fragment = childFragmentManager.findFragmentByTag("SettingListFragment")

        if (fragment != null) {
            (fragment as SettingListFragment).onBackPressed()
        }

        return super.onBackPressed()
    }

    override fun handleLoadError(e: String) {

    }

    override fun getTAG(): String {
        return "JournalSettingsFragment"
    }

    // posts an empty payload so the settings list is attached right away
    class SimpleViewModel(app: Application) : AppViewModel<String, String>(app) {
        fun load() {
            payload.postValue("")
        }
    }
}
