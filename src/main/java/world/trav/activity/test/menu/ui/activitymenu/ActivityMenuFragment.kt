/*
 * Inflates its layout, gets a view model scoped to itself and adds its own options menu to the
 * host's action bar. The menu is added only because onCreate sets the options-menu flag, and the
 * view model is fetched once the host activity has been created.
 */
package world.trav.activity.test.menu.ui.activitymenu

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import cc.jalralix.trav.R

class ActivityMenuFragment : Fragment() {

    companion object {
        fun newInstance() = ActivityMenuFragment()
    }

    private lateinit var viewModel: ActivityMenuViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view =  inflater.inflate(R.layout.activity_menu_fragment, container, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same instance survives configuration changes.
        viewModel = ViewModelProviders.of(this).get(ActivityMenuViewModel::class.java)

    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.my_journal_menu, menu)
    }

}
