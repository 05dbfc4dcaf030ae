/*
 * Lets the user pick, or only view, one geotagged place on a map and hands it back to the calling
 * screen. The place can come in through the intent, or from a map tap, a typed search or a single
 * device GPS fix. Each of these updates selectLoc, and the done button returns it along with the
 * caller's own extras. Name and address lookups run in FetchAddressIS, and the results return
 * through AddressResultReceiver. The map and the Google API client become ready in either order,
 * so onMapReady and onConnected each check whether the other is ready. Without internet, taps and
 * scrolling are turned off and a single GPS fix is requested.
 */
package cc.jalralix.trav.map;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.Connectivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import world.trav.App;
import world.trav.util.Log;

public class LocationAct extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener,
        GoogleMap.OnMapClickListener, LocationListener {

    /**
     * Intent extra key for the Location that is passed in, and for the Location put in the
     * returned result.
     */
    public static final String LOCATION = "location";
    /**
     * Extra whose value ACTION_VIEW makes the screen read-only: no done button, no search menu, no
     * map taps and a marker that cannot be dragged.
     */
    public static final String ACTION = "action";
    public static final String ACTION_VIEW = "view";
    /**
     * Request code for the runtime location permission, handled in onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST_CODE = 1;
    /**
     * Request code for the location-settings resolution dialog, handled in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 2;
    private GoogleMap mMap;
    private android.location.Location mLastLocation;
    private GoogleApiClient googleApiClient;
    /**
     * Set after a search starts so that onConnected can start the same query again; cleared only
     * when a successful lookup result arrives.
     */
    private boolean requestAddress = false;
    private AddressResultReceiver resultReceiver;
    /**
     * True while a lookup service request is pending. The done button refuses to close while it is
     * set, because the pending result may still replace selectLoc.
     */
    private boolean waitForQueryResult;
    private final Object lock = new Object();
    private Toolbar toolbar;
    /**
     * receivedLoc is the caller's location and is never reassigned; selectLoc is the current
     * choice that close() returns.
     */
    private Location receivedLoc, selectLoc;
    /**
     * The single marker, created by the first placeMarker call and only moved after that.
     */
    private Marker marker;
    private String action;
    /**
     * -1 means the caller sent no index, and close() copies these back only when they are set.
     */
    private int itemIndex = -1, subItemIndex = -1;
    private Bundle data;
    /**
     * Progress dialog shown while the offline GPS fix is awaited; dismissed when the first fix
     * arrives.
     */
    private LoadingGPSFragment offlineGPS;
    private LocationRequest locationRequest;
    /**
     * Zoom used whenever a marker is placed; refreshed from the camera on each tap so the user's
     * current zoom is kept.
     */
    private float zoomLevel = 8;
    /**
     * Last submitted search text, read by the no-argument startIntentService.
     */
    private String queryText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept whole so the caller's extras can be echoed back in the result.
        data = getIntent().getExtras();
        receivedLoc = (Location) getIntent().getParcelableExtra(LOCATION);
        action = getIntent().getStringExtra(ACTION);
        itemIndex = getIntent().getIntExtra("itemIndex", -1);
        subItemIndex = getIntent().getIntExtra("subItemIndex", -1);
        setContentView(R.layout.location);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The map loads asynchronously, so onMapReady may run before or after onConnected.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Built once per activity instance; it connects in onStart and disconnects in onStop.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_done);
        fab.setOnClickListener(this);
        if (action != null) {
            if (action.equals(ACTION_VIEW)) {
                fab.setVisibility(View.GONE);
            }
        }

        // Pressing done without changing anything returns the received location unchanged.
        if (receivedLoc != null) {
            selectLoc = receivedLoc;
        }

        // The Handler is created on the main thread, so onReceiveResult runs there and can touch
        // the map and show toasts.
        resultReceiver = new AddressResultReceiver(new Handler());
    }

    @Override
    protected void onStart() {
        // Each start reconnects, and onConnected follows once the connection succeeds.
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // View mode gets no menu, so there is no search there.
        if (action != null) {
            if (action.equals(ACTION_VIEW)) {
                return super.onCreateOptionsMenu(menu);
            }
        }
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.location_menu, menu);

        // Locate the search MenuItem
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(getString(R.string.search_place));
        // Only a submitted query starts a search; onQueryTextChange returns false, so typing alone
        // does nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchPlace(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_done:
                // The flag is read under the same lock the receiver uses to clear it.
                synchronized (lock) {
                    if (waitForQueryResult) {
                        Snackbar.make(toolbar, "Please wait. Searching in progress", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }
                close();
                break;
        }
    }

    private void close() {
        // With no location chosen the screen stays open and shows a toast. Otherwise it finishes
        // with RESULT_OK.
        if (selectLoc != null) {
            Intent i = new Intent();
            if (data != null) {
                // The caller's extras are copied first, so the explicit puts below override any
                // keys they share.
                i.putExtras(data);
            }
            if (itemIndex != -1) {
                i.putExtra("itemIndex", itemIndex);
            }
            if (subItemIndex != -1) {
                i.putExtra("subItemIndex", subItemIndex);
            }
            i.putExtra(LOCATION, selectLoc);
            setResult(RESULT_OK, i);
            finish();
        } else {
            Log.i(App.Companion.getLOG_I(), "selectLoc is null");
            Toast.makeText(this, "Location is empty", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Fixed starting position, kept until a received location or device location moves the
        // camera.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(1.29027, 103.851959)));
        // In view mode taps are ignored, so the shown place cannot be changed.
        if (action != null && action.equals(ACTION_VIEW)) {
            mMap.setOnMapClickListener(null);
        } else {
            mMap.setOnMapClickListener(this);
        }

        if (receivedLoc != null) {
            Log.i(App.Companion.getLOG_I(), " location received " + receivedLoc.toString());
            // A received location without a name starts a reverse lookup. The receiver can then
            // replace selectLoc with a named result, while the marker is placed straight away.
            if (receivedLoc.name.isEmpty()) {
                Toast.makeText(this, "Retrieving place", Toast.LENGTH_LONG).show();
                startIntentService(receivedLoc.latLng());
            }
            placeMarker(receivedLoc);
        } else {
            if (Connectivity.isInternetConnected(this)) {
                Toast.makeText(this, "Tap or search to add geotag", Toast.LENGTH_SHORT).show();
            }
        }

        // Without permission it asks, and onRequestPermissionsResult carries on. With permission
        // and an already connected client, onConnected may have run earlier while mMap was null,
        // so it is called again here to move the camera.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                Snackbar.make(toolbar, "Your permission is required", Snackbar.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_REQUEST_CODE);
        } else if (googleApiClient.isConnected()) {
            onConnected(null);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The lookup only starts when online. selectLoc changes only when its result arrives, not
        // at the tap itself.
        startIntentService(latLng);
        // Read before placeMarker so the camera keeps the user's zoom instead of going back to the
        // default of 8.
        zoomLevel = mMap.getCameraPosition().zoom;
        placeMarker(latLng);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE: {
                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Only moves to the device location when no location was handed in; a
                        // received place keeps the camera on its marker.
                        if (receivedLoc == null && googleApiClient.isConnected()) {
                            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                            if (mLastLocation != null) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLng(
                                        new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude())));
                            }
                            // Without internet no lookup can run, so the only option left is a GPS
                            // fix.
                            if (!Connectivity.isInternetConnected(this)) {
                                requestOfflineLocation();
                            }
                        }
                    }
                } else {
                    Snackbar.make(toolbar, "permission request is denied", Snackbar.LENGTH_LONG).show();
                }
                return;
            }

        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Needs the map as well, because onConnected can run before onMapReady; onMapReady
            // then calls it again.
            if (receivedLoc == null && mMap != null) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (mLastLocation != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), zoomLevel));
                }
                if (!Connectivity.isInternetConnected(this)) {
                    requestOfflineLocation();
                }
            }

            // Without a Geocoder it shows an error and returns early, so a pending search is not
            // restarted and the connect log is skipped.
            if (!Geocoder.isPresent()) {
                Snackbar.make(toolbar, "Service error. Try again", Snackbar.LENGTH_LONG).show();
                return;
            }
            if (Connectivity.isInternetConnected(this)) {
                // Restarts a search that was submitted earlier and whose result has not arrived
                // yet.
                if (requestAddress) {
                    startIntentService();
                }
            }

            Log.i(App.Companion.getLOG_I(), "google api service is connected.");
        }
    }

    private void requestOfflineLocation() {
        // Offline, names cannot be looked up. Scrolling is therefore frozen, and taps only show a
        // notice instead of moving the marker.
        mMap.getUiSettings().setScrollGesturesEnabled(false);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Toast.makeText(LocationAct.this, "Internet is not available. " +
                        "You may only get the current location.", Toast.LENGTH_LONG).show();
            }
        });
        // Asks for updates every 10 s, and no faster than every 5 s, at balanced power. These
        // settings are checked against the device first.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    // Settings are fine: the waiting dialog is shown, and fixes start arriving in
                    // onLocationChanged on this activity.
                    case LocationSettingsStatusCodes.SUCCESS:
                        if (ContextCompat.checkSelfPermission(LocationAct.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            offlineGPS = new LoadingGPSFragment();
                            offlineGPS.show(getSupportFragmentManager(), "");
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, LocationAct.this);
                        }
                        break;
                    // Shows the system dialog to turn location on. The answer arrives in
                    // onActivityResult, which calls this method again if the user accepted.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(LocationAct.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // resolution could not be started; nothing else to do
                        }
                        break;
                    // The settings cannot be changed, so nothing happens and no waiting dialog is
                    // shown.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // The first non-null fix becomes selectLoc with a placeholder name. Updates are then
        // removed, so only one fix is used.
        mLastLocation = location;
        if (mLastLocation == null) {
            Log.i(App.Companion.getLOG_I(), "offline location is not found");
            showToast("Cannot get location at the moment");
        } else {
            Log.i(App.Companion.getLOG_I(), "offline location is found. " +
                    "LAT: " + mLastLocation.getLatitude() + ", LNG: " + mLastLocation.getLongitude());
            // offlineGPS was created in the SUCCESS branch before updates were requested, so it
            // exists by the time a fix arrives.
            offlineGPS.dismiss();
            selectLoc = new Location();
            selectLoc.lat = mLastLocation.getLatitude();
            selectLoc.lng = mLastLocation.getLongitude();
            selectLoc.name = "Coordinated Place";
            placeMarker(selectLoc);
            showPlaceName(selectLoc);
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects right away, and onConnected runs again once the connection is back.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Snackbar.make(toolbar, "Connection error", Snackbar.LENGTH_LONG).show();
    }

    /**
     * Creates a draggable marker on first use, except in view mode. A null action counts as edit
     * mode. Later calls only move the existing marker, and the camera always recenters at
     * zoomLevel.
     */
    private void placeMarker(LatLng latLng) {
        MarkerOptions markerOptions;
        if (marker == null) { // not yet placed
            if (action != null) {
                if (action.equals(ACTION_VIEW)) {
                    markerOptions = new MarkerOptions().position(latLng);
                } else {
                    markerOptions = new MarkerOptions().position(latLng).draggable(true);
                }
            } else {
                markerOptions = new MarkerOptions().position(latLng).draggable(true);
            }

            marker = mMap.addMarker(markerOptions);
        } else { // already placed
            marker.setPosition(latLng);
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
    }

    /**
     * Same steps as the LatLng overload, using the location's coordinates.
     */
    private void placeMarker(Location loc) {
        MarkerOptions markerOptions;
        if (marker == null) { // not yet placed
            if (action != null) {
                if (action.equals(ACTION_VIEW)) {
                    markerOptions = new MarkerOptions().position(loc.latLng());
                } else {
                    markerOptions = new MarkerOptions().position(loc.latLng()).draggable(true);
                }
            } else {
                markerOptions = new MarkerOptions().position(loc.latLng()).draggable(true);
            }

            marker = mMap.addMarker(markerOptions);
        } else { // already placed
            marker.setPosition(loc.latLng());
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc.latLng(), zoomLevel));
    }

    private void showPlaceName(Location loc) {
        // An empty name is shown as "Unknown place", for example for a lookup that found no name.
        String placeName = loc.name.isEmpty() ? "Unknown place" : loc.name;
        Toast.makeText(this, placeName, Toast.LENGTH_LONG).show();
    }

    /**
     * A search only starts for a non-empty query while the client is connected. The keyboard is
     * hidden either way.
     */
    private void searchPlace(String query) {
        this.queryText = query;
        if (queryText != null) {
            if (queryText.length() != 0) {
                if (googleApiClient.isConnected()) {
                    startIntentService();
                    // Lets onConnected start this query again if the client reconnects before a
                    // result arrives.
                    requestAddress = true;
                }
            }
        }

        // to close keyboard
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(), 0
        );
    }

    /**
     * Forward lookup from the query text. Offline it does nothing and waitForQueryResult stays
     * false, so done remains allowed.
     */
    private void startIntentService() {
        if (Connectivity.isInternetConnected(this)) {
            Intent intent = new Intent(this, FetchAddressIS.class);
            intent.putExtra("receiver", resultReceiver);
            intent.putExtra("query", queryText);
            startService(intent);
            waitForQueryResult = true;
        }
    }

    /**
     * Reverse lookup from coordinates, sent under the "latlng" key instead of "query".
     */
    private void startIntentService(LatLng latlng) {
        if (Connectivity.isInternetConnected(this)) {
            Intent intent = new Intent(this, FetchAddressIS.class);
            intent.putExtra("receiver", resultReceiver);
            intent.putExtra("latlng", latlng);
            startService(intent);
            waitForQueryResult = true;
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Receives each FetchAddressIS outcome on the main thread and clears waitForQueryResult on
     * both paths.
     */
    private class AddressResultReceiver extends ResultReceiver {
        private AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // result code 0 marks a successful lookup
            if (resultCode != 0) {
                // On failure the service's "msg" text is shown, selectLoc keeps its old value and
                // requestAddress stays set.
                String errorMsg = resultData.getString("msg");
                showToast(errorMsg + ". " + "Failed to get the place name.");
                synchronized (lock) {
                    waitForQueryResult = false;
                }
                return;
            }
            // On success selectLoc is overwritten even when "data" holds no location; close() then
            // reports an empty location.
            selectLoc = (Location) resultData.getParcelable("data");
            if (selectLoc != null) {
                Log.i(App.Companion.getLOG_I(), "Location query return result:" + selectLoc.toString());
                placeMarker(selectLoc);
                showPlaceName(selectLoc);
            } else {
                Log.i(App.Companion.getLOG_I(), "Location query return no result");
            }
            requestAddress = false;
            synchronized (lock) {
                waitForQueryResult = false;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar up arrow acts like back, and since no result is set the caller gets
            // RESULT_CANCELED.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Accepting the settings dialog runs requestOfflineLocation again, which should now
            // reach the SUCCESS branch; refusing only shows a toast.
            case REQUEST_CHECK_SETTINGS:
                if (resultCode != RESULT_OK) {
                    showToast("Location has not been turned on");
                } else {
                    requestOfflineLocation();
                }
                break;

        }

    }
}
