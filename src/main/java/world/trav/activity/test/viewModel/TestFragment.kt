/*
 * Dialog fragment that gets its own SampleViewModel in onCreate, observes its data from
 * onCreateView, calls loadData each time the view is created, and removes the observer in
 * onDestroyView; each value that arrives is only logged.
 */
package world.trav.activity.test.viewModel

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cc.jalralix.trav.R
import world.trav.util.Log

class TestFragment : AppCompatDialogFragment() {

    private lateinit var sampleViewModel: SampleViewModel
    private lateinit var v: View
    private val observer = Observer<String> {
        Log.i("observer on change")
        updateUI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("onCreate")
        sampleViewModel = ViewModelProviders.of(this)[SampleViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i("onCreateView")
        // The explicit removeObserver in onDestroyView is needed because the fragment, not its
        // view, is the lifecycle owner, so the observation would otherwise outlive the view.
        sampleViewModel.data.observe(this, observer)
        sampleViewModel.loadData()
        v = inflater.inflate(R.layout.test_fragment, container, false)
        return v
    }

    private fun updateUI() {
        Log.i("update UI")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.i("onDestroyView")
        sampleViewModel.data.removeObserver(observer)
    }

}
