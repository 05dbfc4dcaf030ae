/*
 * Puts a previously chosen location on the map once the map reports ready. setLocation stores the
 * location, and the mapReady observer registered in onViewCreated selects it, places a marker at
 * its coordinates and shows its name.
 */
package world.trav.activity.map.location.view

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.View
import cc.jalralix.trav.map.Location
import com.google.android.gms.maps.model.LatLng

class EditLocationFragment : LocationFragment() {

    private var location: Location? = null

    private val mapObserver: Observer<Boolean> = Observer { ready ->
        if (ready == null) return@Observer
        // Nothing is shown if setLocation has not been called before mapReady delivers a value.
        location?.let {
            selectLoc = it
            locationViewModel.placeMarker(LatLng(it.lat, it.lng))
            showPlaceName(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        locationViewModel.mapReady.observe(this, mapObserver)
    }

    fun setLocation(location: Location){
        this.location = location
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the observer here stops map callbacks from reaching a destroyed view.
        locationViewModel.mapReady.removeObserver(mapObserver)
    }
}
