/*
 * Shows the journal list screen, whose buttons open a compose screen, a new-journal screen or a
 * gallery dialog. It shares a JournalsViewModel with its parent fragment. When the user finishes
 * NewJournal, its callback posts a value into that model. The observer here reacts by navigating
 * to ComposeFragment and then posting null to clear the value. The observer skips null, so the
 * clearing post does not navigate again.
 */
package world.trav.activity.test.appFragment.navGraph.journals

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import cc.jalralix.trav.R
import world.trav.activity.gallery.view.GalleryFragment
import world.trav.activity.test.appFragment.navGraph.compose.ComposeFragment
import world.trav.activity.test.appFragment.navGraph.newjournal.NewJournal
import world.trav.uicomponent.base.AppFragment
import world.trav.util.Log

@Suppress("unused")
class JournalListFragment : AppFragment() {
    override fun getTAG(): String = "JournalListFragment"

    private lateinit var viewModel: JournalsViewModel

    /**
     * Null is skipped so that clearing the data does not trigger a second navigation.
     */
    private val newJournalObserver = Observer<String> {
        if (it != null) {
            Log.i("receive new data")
            navigate(ComposeFragment())
            // Clearing matters because LiveData hands its last value to any observer that
            // registers later, so a rebuilt view would navigate again if the value were left in
            // place.
            viewModel.clearNewJournalData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.navgraph_journalist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The model is scoped to the parent fragment, so it is the same instance the parent gets
        // from ViewModelProviders for itself. The !! throws if this fragment has no parent.
        viewModel = parentFragment.let {
            return@let ViewModelProviders.of(it!!).get(JournalsViewModel::class.java)
        }

        // Registered against the fragment's lifecycle, so it is removed by hand in onDestroyView
        // to match each view creation.
        viewModel.newJournalData.observe(this, newJournalObserver)

        view.findViewById<TextView>(R.id.textView42).setOnClickListener {
            navigate(ComposeFragment())
        }

        view.findViewById<Button>(R.id.button13).setOnClickListener {
            val f = NewJournal()
            // The callback is set before navigating, so NewJournal already holds it when its
            // button is tapped.
            f.setCallback(object : NewJournal.Callback {
                override fun onDoneClick() {
                    viewModel.setNewJournalData("new data")
                }
            })
            navigate(f)
        }

        view.findViewById<TextView>(R.id.textView39).setOnClickListener {
            GalleryFragment().show(childFragmentManager, "")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the observe call in onViewCreated, so a recreated view registers the observer
        // afresh.
        viewModel.newJournalData.removeObserver(newJournalObserver)
    }

}
