/*
 * Hosts the journals screen while it loads. It creates a JournalsViewModel scoped to itself and
 * starts the load right away. On an error it shows an ErrorFragment, and on success it attaches
 * JournalListFragment, which reaches this same model through its parent.
 */
package world.trav.activity.test.appFragment.navGraph.journals

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.ErrorFragment
import world.trav.uicomponent.base.LoadFragment

@Suppress("unused")
class JournalsFragment : LoadFragment<String, String>() {
    override fun getTAG(): String = "JournalsFragment"

    private lateinit var viewModel: JournalsViewModel

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<String, String> {
        viewModel = ViewModelProviders.of(this).get(JournalsViewModel::class.java)
        // load posts "done" at once, so success is reported without any real work.
        viewModel.load()
        return viewModel
    }

    override fun handleLoadError(e: String) {
        showLoadError(ErrorFragment())
    }

    override fun handleLoad(data: String) {
        // The loaded value itself is not used; success only decides which child is attached.
        attach(JournalListFragment())
    }

}
