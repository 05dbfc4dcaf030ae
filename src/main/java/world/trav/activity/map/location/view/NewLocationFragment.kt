/*
 * Specializes the shared location screen for adding a location: it hides the delete button after
 * inflation and, once the map reports ready, shows a tap-or-search hint toast if the device is
 * online. The ready observer is registered when the view is created and removed when the view is
 * destroyed.
 */
package world.trav.activity.map.location.view

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cc.jalralix.trav.R
import cc.jalralix.trav.app.Connectivity

class NewLocationFragment : LocationFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The !! throws if the parent onCreateView returns no view.
        val btnDelete = view!!.findViewById<ImageView>(R.id.btnDelete)
        btnDelete.visibility = (View.GONE)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        locationViewModel.mapReady.observe(this, mapObserver)
    }

    private val mapObserver = Observer<Boolean> { hasReady ->
        if (hasReady == null || activity == null) return@Observer
        if (Connectivity.isInternetConnected(activity!!)) displayToast(activity!!.getString(R.string.tap_or_search_to_add_geotag))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        locationViewModel.mapReady.removeObserver(mapObserver)
    }
}
