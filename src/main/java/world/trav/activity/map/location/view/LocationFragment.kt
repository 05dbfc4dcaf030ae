/*
 * A bottom-sheet location picker shows a map and lets the user search for a place, either by typed
 * text or by a coordinate that arrives through the view model. It then hands the resolved Location
 * to a done listener. Each search starts the FetchAddressIS service with an AddressResultReceiver;
 * when a result comes back, the receiver stores it in selectLoc, places a marker, shows the place
 * name and clears waitForQueryResult so that Done is accepted again. A GoogleApiClient is built
 * only after fine-location permission is granted and is connected between onStart and onStop. Once
 * connected, or once the map reports ready, its last known location moves the camera. Observers on
 * the view model's toast, searchableLatLng and mapReady data are attached in onCreateView and
 * removed in onDestroyView.
 */
package world.trav.activity.map.location.view

import android.Manifest
import android.annotation.SuppressLint
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.CardView
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.app.Connectivity
import cc.jalralix.trav.map.FetchAddressIS
import cc.jalralix.trav.map.Location

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.karumi.dexter.listener.PermissionGrantedResponse

import world.trav.App
import world.trav.activity.map.location.viewModel.LocationViewModel
import world.trav.uicomponent.bottomsheet.LockedFullBottomSheetDialog
import world.trav.uicomponent.bottomsheet.LockedFullBottomSheetDialogFragment
import world.trav.util.KeyboardUtil
import world.trav.util.Log
import world.trav.util.Permission

/**
 * Abstract base; subclasses reach the view model and the current selection through the protected
 * locationViewModel and selectLoc.
 */
abstract class LocationFragment : LockedFullBottomSheetDialogFragment(), GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var locationViewModel: LocationViewModel
    /**
     * Root of the inflated layout; onCancel and displayToast read it, so both need onCreateView to
     * have run.
     */
    private lateinit var v: View

    /**
     * Looked up in the activity's fragment manager rather than this fragment's, which is why
     * onDestroy removes it explicitly.
     */
    private var mapFragment: SupportMapFragment? = null
    /**
     * Stays null until location permission is granted, so every use of it is null-safe.
     */
    private var googleApiClient: GoogleApiClient? = null
    private var resultReceiver: AddressResultReceiver? = null

    /**
     * On a successful result this becomes the returned parcel, which can be null; failed results
     * leave it unchanged.
     */
    protected var selectLoc: Location? = null

    private var onDoneListener: OnDoneListener? = null
    private var onDeleteListener: OnDeleteListener? = null
    /**
     * Monitor held by the receiver while it clears waitForQueryResult.
     */
    private val lock = Any()
    /**
     * Set when a search Intent is sent and cleared when any result arrives; while it is true, Done
     * shows a toast instead of closing.
     */
    private var waitForQueryResult = false

    /**
     * Every toast this fragment shows is kept here so they can be cancelled when the search box
     * opens or the view is destroyed.
     */
    private var toastList = ArrayList<Toast>()

    private val toastObserver = object : Observer<String> {
        override fun onChanged(t: String?) {
            t?.let {
                displayToast(it)
            }
        }
    }

    /**
     * Each non-null coordinate from the view model starts a coordinate search.
     */
    private val searchableLatLngObserver = object : Observer<LatLng> {
        override fun onChanged(t: LatLng?) {
            t?.let {
                Log.i("search latlng $it")
                startSearchService(it)
            }
        }
    }

    /**
     * Any non-null value, including false, triggers loadLastLocation.
     */
    private val mapReadyObserver = object : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            t?.let {
                loadLastLocation()
            }
        }
    }

    fun setOnDoneListener(listener: OnDoneListener) {
        this.onDoneListener = listener
    }

    fun setOnDeleteListener(listener: OnDeleteListener) {
        this.onDeleteListener = listener
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.location_editor, container, false)

        activity?.let {
            // The cast throws if the activity has no fragment under R.id.map or if that fragment
            // is not a SupportMapFragment.
            mapFragment = it.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        }

        // touching the top bar hides the bottom sheet
        with(v.findViewById<FrameLayout>(R.id.topbar)) {
            // Returning true consumes the touch, so nothing under the top bar receives it.
            setOnTouchListener(object : View.OnTouchListener {
                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(p0: View?, event: MotionEvent?): Boolean {
                    Log.i("event on touch")
                    (dialog as LockedFullBottomSheetDialog).hideBottomSheet()
                    return true
                }
            })
        }

        // show hide search by Places box
        v.findViewById<ImageView>(R.id.btnSearch).setOnClickListener {
            // Toggles on the box's current visibility; opening it also focuses the text field,
            // shows the keyboard and cancels all toasts shown so far.
            if (view!!.findViewById<CardView>(R.id.searchBox).visibility == View.GONE) {
                view!!.findViewById<CardView>(R.id.searchBox).visibility = View.VISIBLE
                view!!.findViewById<TextInputEditText>(R.id.edtPlace).requestFocus()
                KeyboardUtil.showKeyboard(view!!.findViewById<TextInputEditText>(R.id.edtPlace))
                toastList.forEach {
                    it.cancel()
                }
            } else {
                view!!.findViewById<CardView>(R.id.searchBox).visibility = View.GONE
                KeyboardUtil.hideKeyboard(view!!.findViewById<TextInputEditText>(R.id.edtPlace))
            }
        }

        // The box starts hidden, so the first tap on the search button opens it.
        v.findViewById<CardView>(R.id.searchBox).visibility = View.GONE

        v.findViewById<ImageView>(R.id.btnGo).setOnClickListener {
            // The text is trimmed, so a blank query sends nothing and leaves the keyboard open.
            v.findViewById<TextInputEditText>(R.id.edtPlace).text.toString().trim().let { query ->
                if (query.isNotEmpty()) {
                    startSearchService(query)
                    KeyboardUtil.hideKeyboard(v.findViewById<ImageView>(R.id.btnGo))
                }
            }
        }

        v.findViewById<ImageView>(R.id.btnDone).setOnClickListener {
            // With no search pending, the listener gets selectLoc only when it is non-null, but
            // the sheet is dismissed either way.
            if (waitForQueryResult) {
                displayToast("Please wait while searching in progress")
            } else {
                selectLoc?.let {
                    Log.i("selected location $selectLoc")
                    onDoneListener?.onClick(it)
                }
                dismiss()
            }
        }

        v.findViewById<ImageView>(R.id.btnDelete).setOnClickListener {
            onDeleteListener?.onClick()
            dismiss()
        }

        // Set on press enter on Keyboard
        v.findViewById<TextInputEditText>(R.id.edtPlace).setOnEditorActionListener(
                object : TextView.OnEditorActionListener {
                    override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                        // Only IME_ACTION_DONE is routed to the Go button; other actions return
                        // false so the editor handles them as usual.
                        return if (p1 == EditorInfo.IME_ACTION_DONE) {
                            v.findViewById<ImageView>(R.id.btnGo).performClick()
                            true
                        } else {
                            false
                        }
                    }
                })

        // activity!! throws if the fragment is not attached.
        KeyboardUtil(activity!!, v)

        // ViewModelProviders.of(this) scopes the view model to this fragment, so a recreated view
        // gets the same instance.
        locationViewModel = with(ViewModelProviders.of(this)) {
            get(LocationViewModel::class.java)
        }

        // The observers are bound to the fragment's lifecycle, which outlives its view, so
        // onDestroyView removes them explicitly.
        with(locationViewModel) {
            toast.observe(this@LocationFragment, toastObserver)
            searchableLatLng.observe(this@LocationFragment, searchableLatLngObserver)
            mapReady.observe(this@LocationFragment, mapReadyObserver)
        }

        // Handler() binds to the calling thread's looper, so results are delivered on the thread
        // that runs onCreateView.
        resultReceiver = AddressResultReceiver(Handler())

        // check permission for location
        Permission.check(this, Manifest.permission.ACCESS_FINE_LOCATION, object :
                Permission.Callback
        {
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                // The client is built once. Because onStart's connect ran while it was still null,
                // it is connected here only if the fragment has already started.
                if (googleApiClient == null) {
                    googleApiClient = with(GoogleApiClient.Builder(context!!)) {
                        addConnectionCallbacks(this@LocationFragment)
                        addOnConnectionFailedListener(this@LocationFragment)
                        addApi(LocationServices.API)
                        build()
                    }
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        googleApiClient?.connect()
                    }
                }
                // The ready callback comes from the view model; readiness comes back through the
                // mapReady observer.
                mapFragment?.getMapAsync(locationViewModel.mapReadyCallback)

                // Replaces the receiver; Intents already sent keep the one they were given.
                resultReceiver = AddressResultReceiver(Handler())
            }
        })

        return v
    }

    /**
     * Without an internet connection nothing is sent and waitForQueryResult stays as it was.
     */
    private fun startSearchService(latLng: LatLng) {
        // Only search when connected to the internet
        context?.let {
            if (Connectivity.isInternetConnected(it)) {
                with(Intent(it, FetchAddressIS::class.java)) {
                    // The receiver travels under "receiver", and the coordinate under "latlng";
                    // the text overload uses "query" instead.
                    putExtra("receiver", resultReceiver)
                    putExtra("latlng", latLng)

                    it.startService(this)
                    waitForQueryResult = true
                }
            }
        }
    }

    private fun startSearchService(queryText: String) {
        context?.let {
            if (Connectivity.isInternetConnected(it)) {
                with(Intent(it, FetchAddressIS::class.java)) {
                    putExtra("receiver", resultReceiver)
                    putExtra("query", queryText)

                    it.startService(this)
                    waitForQueryResult = true
                }
            }
        }
    }

    /**
     * Lint is suppressed because the client only exists after the permission grant.
     */
    @SuppressLint("MissingPermission")
    private fun loadLastLocation() {
        // Runs only with a connected client. It is called both from onConnected and from the
        // mapReady observer, so the camera move is attempted whenever either event happens.
        googleApiClient?.takeIf { it.isConnected }?.let {
            with(LocationServices.FusedLocationApi.getLastLocation(it)) {
                // getLastLocation can return null, for example when no fix is cached, and then
                // only a log line is written.
                if (this != null) {
                    Log.i("return from google api client")
                    locationViewModel.moveCamera(
                            LatLng(this.latitude, this.longitude))
                } else {
                    Log.i("last location is null")
                }
            }
        }
    }

    override fun onConnected(p0: Bundle?) {
        // Permission should always be granted at this point
        loadLastLocation()
    }

    /**
     * Reconnects straight away after a suspension.
     */
    override fun onConnectionSuspended(p0: Int) {
        googleApiClient?.connect()
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
        displayToast("Your current location cannot be determined")
    }

    override fun onStart() {
        // Does nothing before permission is granted, because the client is still null.
        googleApiClient?.connect()
        super.onStart()
    }

    override fun onStop() {
        googleApiClient?.disconnect()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // commitAllowingStateLoss avoids an exception when onDestroy runs after state was saved;
        // fragmentManager!! throws if the map fragment is already detached.
        mapFragment?.let {
            it.fragmentManager!!.beginTransaction().remove(it)
                    .commitAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        with(locationViewModel) {
            toast.removeObserver(toastObserver)
            searchableLatLng.removeObserver(searchableLatLngObserver)
            mapReady.removeObserver(mapReadyObserver)
        }
        // Cancels every kept toast so none of them stays on screen after the view is gone.
        toastList.forEach {
            it.cancel()
        }
    }

    override fun onCancel(dialog: DialogInterface?) {
        // Back or an outside touch goes through the Done button, so the pending-search check and
        // the done listener run for a cancel too.
        v.findViewById<ImageView>(R.id.btnDone).performClick()
        super.onCancel(dialog)
    }

    protected fun displayToast(text: String) {
        // Returns without showing anything when the fragment has no context.
        val toast = Toast.makeText(context ?: return, text, Toast.LENGTH_LONG)
        // The bottom offset uses dim65dp while the search box is hidden and the larger dim140dp
        // while it is open.
        if (v.findViewById<CardView>(R.id.searchBox).visibility == View.GONE) {
            toast.setGravity(
                    Gravity.BOTTOM, 0,
                    context!!.resources.getDimension(R.dimen.dim65dp).toInt()
            )
        } else {
            toast.setGravity(
                    Gravity.BOTTOM, 0,
                    context!!.resources.getDimension(R.dimen.dim140dp).toInt()
            )
        }
        toast.show()
        toastList.add(toast)
    }

    protected fun showPlaceName(location: Location) {
        // An empty name is shown as "Unknown place".
        displayToast(if (location.name.isEmpty()) "Unknown place" else location.name)
    }

    /**
     * Inner, so it can write selectLoc and call the fragment's toast and view-model methods.
     */
    private inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // A result code of 0 means success; any other code shows the optional "msg" string and
            // leaves selectLoc unchanged.
            if (resultCode != 0) {
                with(resultData.getString("msg")) {
                    this?.let {
                        displayToast(it)
                    }
                }
            } else {
                // A success without a "data" parcel sets selectLoc to null, so Done then passes
                // nothing to the listener.
                selectLoc = resultData.getParcelable("data")
                selectLoc?.let {
                    Log.i(App.LOG_I, "Location query return result:$selectLoc")
                    locationViewModel.placeMarker(
                            LatLng(it.lat, it.lng))
                    showPlaceName(it)
                } ?: Log.i(App.LOG_I, "Location query return no result")
            }
            // Cleared on both branches, so Done is allowed again after any result.
            synchronized(lock) {
                waitForQueryResult = false
            }
        }
    }

    /**
     * Called from Done only when a location has been selected.
     */
    interface OnDoneListener {
        fun onClick(location: Location)
    }

    /**
     * Called with no arguments just before the sheet is dismissed.
     */
    interface OnDeleteListener {
        fun onClick()
    }
}
