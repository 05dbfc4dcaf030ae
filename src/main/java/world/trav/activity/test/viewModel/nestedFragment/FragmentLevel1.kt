/*
 * Hosts a nested child fragment and reacts to a shared view model's string. Either the button or a
 * non-null value swaps FragmentLevel2A into the nested holder. The view model is scoped to this
 * fragment, so children reach the same instance through their parent. The observer is added for
 * each view and removed in onDestroyView.
 */
package world.trav.activity.test.viewModel.nestedFragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import cc.jalralix.trav.R
import world.trav.util.Log

class FragmentLevel1 : Fragment() {

    private lateinit var viewModel: TestViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.nestedfragment_level1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.button).setOnClickListener {
            childFragmentManager.beginTransaction()
                    .replace(R.id.nestedfragmentHolder, FragmentLevel2A())
                    .commit()
        }
        // Scoping to this fragment rather than the activity makes this the instance
        // FragmentLevel2A gets through parentFragment.
        viewModel = ViewModelProviders.of(this).get(TestViewModel::class.java)
        Log.i("fragment level 1 add observer")
        viewModel.getData().observe(this, dataObserver)

        // The flag stops a recreated view from loading again, while the LiveData still replays its
        // last value to the new observer.
        if (!viewModel.hasDataLoaded()) {
            viewModel.loadData()
        }
    }

    private val dataObserver: Observer<String> = Observer {
        if (it != null) {
            Log.i("show fragment level 2A")
            showFragmentLevel2A()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.i("fragment level 1 remove observer")
        viewModel.getData().removeObserver(dataObserver)
    }

    private fun showFragmentLevel2A() {
        // The tag lookup keeps a replayed value from replacing a tagged level-2A again; the button
        // path adds one without a tag.
        val frag = childFragmentManager.findFragmentByTag("fragmentlevel2a")

        if (frag == null) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.nestedfragmentHolder, FragmentLevel2A(), "fragmentlevel2a")
                    .commit()
        }
    }

}
