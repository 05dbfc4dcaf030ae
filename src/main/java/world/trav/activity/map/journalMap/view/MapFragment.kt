package world.trav.activity.map.journalMap.view

import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.map.DiaryMapData
import cc.jalralix.trav.map.DiaryMapDataAdapter
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.map.MobileDiaryMapDataAdapter

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import world.trav.App
import world.trav.uicomponent.bottomsheet.LockedFullBottomSheetDialog
import world.trav.uicomponent.bottomsheet.LockedFullBottomSheetDialogFragment
import world.trav.util.Log

/**
 * Bottom-sheet map of one diary. Route markers and the connecting line show first, and the button
 * swaps them for the hidden place markers. Clicking a marker reports its page position and closes
 * the sheet.
 */
class MapFragment : LockedFullBottomSheetDialogFragment(), OnMapReadyCallback, DiaryMapDataAdapter.Callback, GoogleMap.OnMarkerClickListener {

    // fragment communication callback
    interface MarkerCallback {
        fun onClick(position: Int)
    }

    /** sets the listener notified when a marker is clicked */
    fun setMarkerCallback(callback: MarkerCallback) {
        this.markerCallback = callback
    }

    // google map object
    private lateinit var map: GoogleMap

    // reference to map fragment
    private lateinit var mapFragment: SupportMapFragment

    // google map functionality objects
    private var route = ArrayList<Marker>()
    private var place = ArrayList<Marker>()
    private var mapRouteline: Polyline? = null

    private lateinit var v: View

    // listener
    private var markerCallback: MarkerCallback? = null

    private var diaryId: String? = null
    private var mobileDiary: MobileDiaryJson? = null

    // data attached to each marker as its tag
    private class MarkerInfo {
        internal var location: Location? = null
        internal var itemPosition: Int = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.v = inflater.inflate(R.layout.map, container, false)

        // make FAB invisible first before everything is ready, you do not want your guest to mistakenly
        // press FAB.
        v.findViewById<FloatingActionButton>(R.id.fabMarker).visibility = View.GONE

        // set listener to handle top bar clicked event
        v.findViewById<FrameLayout>(R.id.topbar).setOnTouchListener(View.OnTouchListener { _, _ ->
            Log.i("event on touch")
            // Assumes the dialog is a LockedFullBottomSheetDialog. The touch is consumed so the
            // top bar only hides the sheet.
            val dialog = dialog as LockedFullBottomSheetDialog
            dialog.hideBottomSheet()
            return@OnTouchListener true
        })

        with (activity) {
            if (this == null)
                return@with
            // find map fragment
            mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            // update view when it's ready - on ready the method onMapReady() will be called
            mapFragment.getMapAsync(this@MapFragment)
        }

        // get data
        arguments?.run {
            // onMapReady is delivered later on the main thread, so these arguments are set before
            // it reads them.
            diaryId = getString(DIARY_ID)
            mobileDiary = getParcelable(MOBILE_DIARY)
        }

        return v
    }

    // callback for when google maps goes ready
    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap as GoogleMap

        // make sure that journal id or mobileDiary json is provided
        if (diaryId == null && mobileDiary == null) {
            Toast.makeText(context, "Journal map data is not ready", Toast.LENGTH_LONG).show()
            return
        }

        // get the goods for the map
        val dataAdapter: DiaryMapDataAdapter = when {
            // A diaryId wins when both arguments are present.
            diaryId != null -> LocalDiaryMapDataAdapter(context!!, diaryId!!, this)
            else -> MobileDiaryMapDataAdapter(context, mobileDiary, this)
        }
        dataAdapter.loadDiaryMapData()
    }

    override fun onPostRead(mapData: DiaryMapData?) {
        // A read that ends after this dialog went away (the screen turned) has nothing to draw on.
        if (!isAdded) return

        // On failure nothing is drawn and the button stays hidden.
        if (mapData == null) {
            Log.wtf(App.LOG_I, "diary map data failed to load")
            return
        }

        // reset route and place
        route = ArrayList()
        place = ArrayList()

        // create a polyline
        val mapPolyOptions = PolylineOptions()

        // draw data passed in from callback
        for (i in mapData.route.indices) {
            val mapDot = mapData.route[i]
            val marker = map.addMarker(MarkerOptions()
                    .position(mapDot.latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_icon))
                    .flat(true)
                    .anchor(.5f, .5f))

            // add this point to the polyline
            mapPolyOptions.add(mapDot.latLng)

            // set tag item object
            val location = Location().lat(mapDot.latLng.latitude).lng(mapDot.latLng.longitude)
            mapDot.placeName?.let {
                location.name = mapDot.placeName!!
            }

            val markerInfo = MarkerInfo()
            markerInfo.location = location
            markerInfo.itemPosition = mapDot.itemPosition
            marker.tag = markerInfo

            route.add(marker)

            // set first marker as start of journal
            if (route.size == 1) {
                marker.title = getString(R.string.my_journey_starts_here)
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_icon_start))
            }
        }

        // draw data passed in from callback
        for (i in mapData.place.indices) {
            val mapDot = mapData.place[i]
            val marker = map.addMarker(MarkerOptions()
                    .position(mapDot.latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_icon))
                    .flat(true)
                    .anchor(.5f, .5f)
                    .visible(false))

            val location = Location().lat(mapDot.latLng.latitude).lng(mapDot.latLng.longitude)
            mapDot.placeName?.let { location.name = mapDot.placeName!! }

            val markerInfo = MarkerInfo().let {
                it.location = location
                it.itemPosition = mapDot.itemPosition
                return@let it
            }
            marker.tag = markerInfo
            place.add(marker)
        }

        // render the line
        mapPolyOptions.width(3f)
        mapPolyOptions.color(Color.BLUE)
        mapRouteline = map.addPolyline(mapPolyOptions)

        // add marker listener
        map.setOnMarkerClickListener(this)

        // set up FAB which allow user to toggle between place marker and route marker
        val fab = view!!.findViewById<FloatingActionButton>(R.id.fabMarker)
            fab.visibility = View.VISIBLE
        // The tag names the view the next click switches to. "place" matches the route view that
        // is showing now.
        v.findViewById<FloatingActionButton>(R.id.fabMarker).tag = "place"

        v.findViewById<FloatingActionButton>(R.id.fabMarker).setOnClickListener {
            val tag = v.findViewById<FloatingActionButton>(R.id.fabMarker).tag as String
            when (tag) {
                "place" -> {
                    // hide route marker
                    for (p in route)
                        p.isVisible = false

                    // hide route polyline
                    if (mapRouteline != null)
                        mapRouteline!!.isVisible = false

                    // show place marker
                    for (p in place)
                        p.isVisible = true

                    v.findViewById<FloatingActionButton>(R.id.fabMarker).setImageResource(R.drawable.ic_local_florist_white_24dp)
                    Toast.makeText(context, getString(R.string.place_of_interest), Toast.LENGTH_SHORT).show()
                    v.findViewById<FloatingActionButton>(R.id.fabMarker).tag = "route"
                }
                "route" -> {
                    // hide place marker
                    for (p in place)
                        p.isVisible = false

                    // show route marker
                    var i = 0
                    for (p in route) {
                        p.isVisible = true
                        // bring first marker to front
                        if (i == 0)
                            // Keeps the start marker drawn above overlapping route markers.
                            p.zIndex = 100f
                        i++
                    }

                    // show route polyline
                    if (mapRouteline != null)
                        mapRouteline!!.isVisible = true

                    v.findViewById<FloatingActionButton>(R.id.fabMarker).setImageResource(R.drawable.ic_person_pin_white_24dp)
                    Toast.makeText(context, getString(R.string.journey_route), Toast.LENGTH_SHORT).show()
                    v.findViewById<FloatingActionButton>(R.id.fabMarker).tag = "place"
                }
            }
        }

        // move camera to first item
        when {
            // Zoom level 8 on the start marker with its title shown. Returning skips the other
            // branches.
            route.size > 0 && route[0].position != null -> {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        route[0].position, 8f))
                route[0].showInfoWindow()
                return
            }
            place.size > 0 && place[0].position != null -> {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        place[0].position, 8f))
                // With no route markers, the click takes the "place" branch and reveals the hidden
                // place markers.
                v.findViewById<FloatingActionButton>(R.id.fabMarker).callOnClick()
                return
            }
            else -> {
                Toast.makeText(context, getString(R.string.journal_has_no_geotag_yet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        // check that marker is not null
        if (marker != null) {
            // Safe only because every marker added in onPostRead carries a MarkerInfo tag.
            val markerInfo = marker.tag as MarkerInfo
            Log.i("item position: ${markerInfo.itemPosition}")
            markerCallback?.onClick(markerInfo.itemPosition)

            // The listener is notified before the sheet closes.
            dismiss()
        }
        // Returning true also stops the map's default behaviour of centring on the marker and
        // opening its info window.
        return true    // returning true says we have consumed the event and do not need any more processing
    }

    override fun onDestroy() {
        super.onDestroy()
        // Delete map fragment
        activity?.let {
            // The map fragment was found through the activity's fragment manager, so it has to be
            // removed there when this dialog goes away.
            with(activity!!.supportFragmentManager.beginTransaction()) {
                remove(mapFragment).commitAllowingStateLoss()
            }
        }
    }

    companion object {
        const val DIARY_ID = "diaryId"
        const val MOBILE_DIARY = "mobileDiary"
    }
}
