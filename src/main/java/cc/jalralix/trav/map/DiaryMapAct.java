/*
 * Shows a diary's geotagged points on a Google map and lets the user jump back to the diary entry
 * behind a point. onCreate reads the intent extras and asks for the map; onMapReady then picks a
 * data adapter and starts loading, and the adapter hands the result to onPostRead. onPostRead
 * draws the route markers joined by a blue polyline, plus place markers that start hidden. The
 * floating button switches between the route layer and the place layer. Tapping any marker returns
 * that point's item position as the activity result and closes the screen.
 */
package cc.jalralix.trav.map;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cc.jalralix.trav.R;
import cc.jalralix.trav.explore.diary.MobileDiaryJson;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import world.trav.App;
import world.trav.util.Log;

public class DiaryMapAct extends AppCompatActivity
  implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener,
  DiaryMapDataAdapter.Callback {

  public static final String DIARY_MAP_DATA = "diaryMapData";
  /**
   * When both extras are present, onMapReady uses the diary id and ignores the mobile diary.
   */
  public static final String DIARY_ID = "diaryId";

  public static final String MOBILE_DIARY = "mobileDiary";

  /**
   * Attached to each marker as its tag, so onMarkerClick can get back the item position of the
   * diary entry the marker came from.
   */
  private static class MarkerInfo {
    Location location;
    int itemPosition;
  }

  private GoogleMap mMap;
  /**
   * Route markers in diary order; the first one is styled as the start of the journey.
   */
  private ArrayList<Marker> route;
  /**
   * Place markers, created hidden and shown only when the button switches to the place layer.
   */
  private ArrayList<Marker> place;
  private Toolbar toolbar;
  private Polyline mapRouteline;
  private FloatingActionButton fab;
  private String diaryId;
  private MobileDiaryJson mobileDiary;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.diary_map2);

    diaryId = getIntent().getStringExtra(DIARY_ID);
    mobileDiary = getIntent().getParcelableExtra(MOBILE_DIARY);

    toolbar = findViewById(R.id.toolbar_dlg);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    // onMapReady runs after the map is ready, so mMap is set before any adapter is created.
    mapFragment.getMapAsync(this);
    fab = findViewById(R.id.fab_map_diary);
    // The button stays hidden until onPostRead has drawn the layers, because onClick uses route,
    // place and mapRouteline.
    fab.setVisibility(View.INVISIBLE);
  }

  @Override public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;
    // Without either extra no adapter is built, so onPostRead never runs and the button stays
    // hidden.
    if (diaryId == null && mobileDiary == null) {
      Snackbar.make(toolbar, "Diary map data is not ready", Snackbar.LENGTH_INDEFINITE).show();
      return;
    }
    DiaryMapDataAdapter diaryMapDataAdapter;
    if (diaryId != null) {
      diaryMapDataAdapter = new LocalDiaryMapDataAdapter(this, diaryId, this);
    }
    else {
      diaryMapDataAdapter = new MobileDiaryMapDataAdapter(this, mobileDiary, this);
    }
    diaryMapDataAdapter.loadDiaryMapData();
  }

  /**
   * Called by the adapter once the diary points are ready; mMap is already set because the adapter
   * was only created inside onMapReady.
   */
  @Override public void onPostRead(DiaryMapData currentDiaryMapData) {
    DiaryMapData diaryMapData = currentDiaryMapData;
    if (diaryMapData == null) {
      Log.wtf(App.Companion.getLOG_I(), "diary map data failed to load");
      return;
    }

    route = new ArrayList<>();
    place = new ArrayList<>();
    PolylineOptions mapRouteStyle = new PolylineOptions();
    for (int i = 0; i < diaryMapData.route.size(); i++) {
      DiaryMapData.MapDot mapDot = diaryMapData.route.get(i);
      // A flat marker with anchor 0.5, 0.5 is centred on the point and lies flat against the map.
      Marker marker = mMap.addMarker(
        new MarkerOptions().position(mapDot.latLng)
          .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_icon))
          .flat(true)
          .anchor(0.5f, 0.5f));
      mapRouteStyle.add(mapDot.latLng);
      DiaryMapAct.MarkerInfo mi = new MarkerInfo();
      Location location = new Location().lat(mapDot.latLng.latitude)
        .lng(mapDot.latLng.longitude);
      if (mapDot.placeName != null) location.name(mapDot.placeName);
      mi.location = location;
      mi.itemPosition = mapDot.itemPosition;
      marker.setTag(mi);
      route.add(marker);
      // Only the first route marker gets the start title and icon; its info window is opened
      // further down.
      if (route.size() == 1) {
        marker.setTitle("My journey starts here!");
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_icon_start));
      }
    }

    for (int i = 0; i < diaryMapData.place.size(); i++) {
      DiaryMapData.MapDot mapDot = diaryMapData.place.get(i);
      Marker marker = mMap.addMarker(
        new MarkerOptions().position(mapDot.latLng)
          .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_icon))
          .flat(true)
          .anchor(0.5f, 0.5f)
          .visible(false));
      Location location = new Location().lat(mapDot.latLng.latitude)
        .lng(mapDot.latLng.longitude);
      if (mapDot.placeName != null) location.name(mapDot.placeName);
      MarkerInfo mi = new MarkerInfo();
      mi.location = location;
      mi.itemPosition = mapDot.itemPosition;
      marker.setTag(mi);
      place.add(marker);
    }

    // The polyline joins the route points in list order.
    mapRouteStyle.width(3);
    mapRouteStyle.color(Color.BLUE);
    mapRouteline = mMap.addPolyline(mapRouteStyle);
    mMap.setOnMarkerClickListener(this);

    fab.setVisibility(View.VISIBLE);
    // The tag records which layer the next button press will show; "place" means the route layer
    // is showing now.
    fab.setTag("place");
    fab.setOnClickListener(this);
    // The camera goes to the first route point at zoom 8. If there is no route, it goes to the
    // first place, and callOnClick switches to the place layer so the hidden place markers appear.
    // For example, with no route points and two places, the camera centres on the first place and
    // the tag becomes "route".
    if (route != null && route.size() > 0 && route.get(0).getPosition() != null) {
      LatLng latLng = route.get(0).getPosition();
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8.0f));
      route.get(0).showInfoWindow();
    }
    else if (place != null && place.size() > 0 && place.get(0).getPosition() != null) {
      LatLng latLng = place.get(0).getPosition();
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8.0f));
      fab.callOnClick();
    }
    else {
      Toast.makeText(this,
                     "Diary has no geotag yet",
                     Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Returning true consumes the tap, so the map does not run its default marker behaviour before
   * the activity finishes.
   */
  @Override public boolean onMarkerClick(Marker marker) {
    DiaryMapAct.MarkerInfo mi = (DiaryMapAct.MarkerInfo) marker.getTag();

    if (mi == null) {
      Log.wtf(App.Companion.getLOG_I(), "mi == null");
      return true;
    }

    Log.i(App.Companion.getLOG_I(), "item position: " + mi.itemPosition);
    Intent intent = new Intent();
    // The caller reads this extra to find the diary item behind the tapped marker.
    intent.putExtra("itemPosition", mi.itemPosition);
    setResult(RESULT_OK, intent);
    finish();
    return true;
  }

  @Override public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.fab_map_diary) {
      // The two cases form a toggle: each one shows its own layer, hides the other and sets the
      // tag to the opposite value.
      switch (((String) fab.getTag())) {
        case "place":
          for (Marker mapDot : route) mapDot.setVisible(false);
          mapRouteline.setVisible(false);
          for (Marker mapDot : place) mapDot.setVisible(true);
          fab.setImageResource(R.drawable.ic_local_florist_white_24dp);
          Toast.makeText(this, "Place of interest", Toast.LENGTH_SHORT).show();
          fab.setTag("route");
          break;
        case "route":
          for (Marker mapDot : place) mapDot.setVisible(false);
          int index = 0;
          for (Marker mapDot : route) {
            mapDot.setVisible(true);
            // The start marker gets a high z-index so it is drawn above the route markers that
            // overlap it.
            if (index == 0) mapDot.setZIndex(100);
            index++;
          }
          mapRouteline.setVisible(true);
          fab.setImageResource(R.drawable.ic_person_pin_white_24dp);
          Toast.makeText(this, "journey route", Toast.LENGTH_SHORT).show();
          fab.setTag("place");
          break;
      }
    }
  }

  /**
   * The toolbar's up arrow acts like the back button.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    //noinspection SimplifiableIfStatement
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
