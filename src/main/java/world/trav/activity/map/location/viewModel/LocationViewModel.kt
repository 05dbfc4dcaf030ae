/*
 * Owns the Google Map behind the location screens and exposes its state as LiveData. When the map
 * is ready, it drops any marker reference and centres the camera on fixed starting coordinates. It
 * then turns every map tap into a searchableLatLng post plus a marker move, and finally posts true
 * to mapReady. placeMarker and moveCamera need onMapReady to have run first, because googleMap is
 * lateinit.
 */
package world.trav.activity.map.location.viewModel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class LocationViewModel(app: Application) : AndroidViewModel(app) {
    private val toastMessage: MutableLiveData<String> = MutableLiveData()
    private lateinit var googleMap: GoogleMap
    val toast: LiveData<String>
        get() = toastMessage
    private var marker: Marker? = null
    private val mutableSearchableLatLng: MutableLiveData<LatLng> = MutableLiveData()
    val searchableLatLng: LiveData<LatLng>
        get() = mutableSearchableLatLng
    /**
     * Zoom used for every camera move; nothing in this class changes it.
     */
    private var zoomLevel: Float = 8f
    private val mutableMapReady: MutableLiveData<Boolean> = MutableLiveData()
    val mapReady: LiveData<Boolean>
        get() = mutableMapReady

    val mapReadyCallback: OnMapReadyCallback
        get() = onMapReady

    private val onMapReady = OnMapReadyCallback { gMap ->
        googleMap = gMap ?: return@OnMapReadyCallback
        // Clearing the reference makes the next placeMarker add a marker to this map instead of
        // moving the previous one.
        marker = null
        moveCamera(LatLng(1.290270, 103.851959))
        googleMap.setOnMapClickListener { latlng ->
            latlng?.let {
                mutableSearchableLatLng.postValue(it)
                placeMarker(it)
            }
        }
        mutableMapReady.postValue(true)
    }

    fun placeMarker(latLng: LatLng) {
        // At most one marker is kept: the first call adds a draggable marker, and later calls only
        // move it.
        marker.apply {
            if (this == null) {
                val markerOption = MarkerOptions().position(latLng).draggable(true)
                marker = googleMap.addMarker(markerOption)
            } else {
                marker!!.position = latLng
            }
        }
        moveCamera(latLng)
    }

    fun moveCamera(latLng: LatLng) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel))
    }

}
