/*
 * Shows the second nested level and observes the same view model as its parent fragment, obtained
 * through parentFragment so both share one instance. Its button replaces the activity's
 * main_activity container with FragmentLevel1B and adds that change to the back stack.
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

class FragmentLevel2A : Fragment() {

    private lateinit var viewModel: TestViewModel
    private lateinit var v: View

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.nestedfragment_level2a, container, false)
    }

    private val dataObserver = Observer<String> {
        if (it != null) {
            Log.i("show fragment level 2A data")
            showData()
        }
    }

    private fun showData(){

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.button12).setOnClickListener {
            // activity is null once the fragment is detached, so a click does nothing then.
            activity?.let{
                it.supportFragmentManager.beginTransaction()
                        .replace(R.id.main_activity, FragmentLevel1B())
                        .addToBackStack("")
                        .commit()
            }
        }

        // The parent is the lifecycle owner here, so delivery follows the parent's lifecycle.
        // onDestroyView must remove the observer itself, because the parent can outlive this view.
        parentFragment?.let{
            viewModel = ViewModelProviders.of(parentFragment!!).get(TestViewModel::class.java)
            Log.i("fragment level 2A add observer")
            viewModel.getData().observe(it, dataObserver)
        }

        v = view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.i("fragment level 2A remove observer")
        viewModel.getData().removeObserver(dataObserver)
    }


}
