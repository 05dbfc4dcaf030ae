package world.trav.activity.entry.view

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import cc.jalralix.trav.R
import world.trav.activity.entry.viewModel.EntryViewModel
import world.trav.uicomponent.base.AppFragment

/**
 * Handle advanced menu of the entry activity.
 */
class MenuAdvancedFragment : Fragment() {

    private var lifeCycleOwner: Fragment? = null

    private var entryViewModel: EntryViewModel? = null

    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_menu_advanced, container, false)
        rootView.findViewById<Button>(R.id.btnReset).setOnClickListener {
            // The view model is created lazily on first click, so setLifeCycleOwner may be called
            // after the view is created.
            if (null == entryViewModel) {
                instantiateViewModel()
            }
            // If no lifecycle owner was ever set, the view model stays null and the click does
            // nothing.
            entryViewModel?.resetPage()
        }
        return rootView
    }

    /**
     * Set the fragment used as lifecycle owner for the entry view model.
     */
    fun setLifeCycleOwner(fragment: AppFragment) {
        this.lifeCycleOwner = fragment
    }

    /**
     * Instantiate entry view model scoped to the lifecycle owner fragment, if one is set.
     */
    private fun instantiateViewModel() {
        lifeCycleOwner?.let {
            // Scoped to the owner fragment, so this shares that fragment's EntryViewModel
            // instance.
            entryViewModel = ViewModelProviders.of(it).get(EntryViewModel::class.java)
        }
    }
}
