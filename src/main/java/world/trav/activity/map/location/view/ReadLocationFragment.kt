/*
 * Shows one existing location read-only: the search and delete buttons are hidden, and when the
 * map reports ready, the location given through setLocation becomes the selection, gets a marker
 * and has its name shown. The ready observer is added in onViewCreated and removed in
 * onDestroyView.
 */
package world.trav.activity.map.location.view

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import cc.jalralix.trav.R
import cc.jalralix.trav.map.Location

import com.google.android.gms.maps.model.LatLng

class ReadLocationFragment : LocationFragment() {

    private var location: Location? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        locationViewModel.mapReady.observe(this, mapObserver)
        view.findViewById<ImageView>(R.id.btnSearch).visibility = (View.GONE)
        view.findViewById<ImageView>(R.id.btnDelete).visibility = (View.GONE)
    }

    /**
     * Nothing is drawn here; the marker and name appear only when mapObserver next runs with a
     * non-null value.
     */
    fun setLocation(location: Location) {
        this.location = location
    }

    private val mapObserver = Observer<Boolean> { isReady ->
        if (isReady == null ) return@Observer
        location?.let {
            selectLoc = it
            locationViewModel.placeMarker(LatLng(it.lat, it.lng))
            showPlaceName(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        locationViewModel.mapReady.removeObserver(mapObserver)
    }
}
