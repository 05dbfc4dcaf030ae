/*
 * Geocodes a text query or a coordinate on an IntentService worker thread and reports a single
 * Location through the ResultReceiver passed in the intent. If both queries are given, the text
 * query is used. The result is sent with SUCCESS_RESULT or FAILURE_RESULT. The bundle holds the
 * Location under RESULT_DATA (null on failure) and a message under RESULT_MSG, which is empty on
 * success.
 */
package cc.jalralix.trav.map;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import world.trav.App;
import world.trav.util.Log;

public class FetchAddressIS extends IntentService {

  public static final int SUCCESS_RESULT = 0;
  public static final int FAILURE_RESULT = 1;
  public static final String RESULT_MSG = "msg";
  public static final String RESULT_DATA = "data";
  public static final String LATLNG_QUERY = "latlng";
  public static final String TEXT_QUERY = "query";
  public static final String RECEIVER = "receiver";

  public FetchAddressIS() {
    super("fetchAddressIS");
  }

  /**
   * Set at the start of each request, before deliverResultToReceiver uses it.
   */
  private ResultReceiver mReceiver;

  @Override protected void onHandleIntent(Intent intent) {
    mReceiver = intent.getParcelableExtra(RECEIVER);
    // With no receiver, a result cannot be sent anywhere, so the request is only logged.
    if (mReceiver == null) {
      Log.wtf(App.Companion.getLOG_I(), "No receiver received. There is nowhere to send the results.");
      return;
    }
    String textQuery = intent.getStringExtra(TEXT_QUERY);
    LatLng latlngQuery = intent.getParcelableExtra(LATLNG_QUERY);
    if (textQuery == null && latlngQuery == null) {
      Log.wtf(App.Companion.getLOG_I(), "Empty query");
      deliverResultToReceiver(FAILURE_RESULT, null, "Empty query");
      return;
    }
    List<Address> addresses = null;
    // Stays empty unless the geocoder throws, so an empty message later means no error happened.
    String msg = "";
    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
    try {
      if (textQuery != null) {
        // Asks for at most one match; only the first one is used.
        addresses = geocoder.getFromLocationName(textQuery, 1);
      } else
        addresses = geocoder.getFromLocation(latlngQuery.latitude,
                                             latlngQuery.longitude,
                                             1);
    } catch (IOException ioException) {
      msg = "Service is not available";
      Log.e(App.Companion.getLOG_I(), "Service is not available", ioException);
    } catch (IllegalArgumentException illegalArgumentException) {
      msg = "Unknown place";
      Log.e(App.Companion.getLOG_I(), "Unknown place. " + textQuery, illegalArgumentException);
    }
    // Failure covers both a thrown exception (addresses stays null) and an empty answer. The
    // exception's message is kept; otherwise "No result found" is used.
    if (addresses == null || addresses.size() == 0) {
      if (msg.isEmpty()) {
        msg = "No result found";
        Log.e(App.Companion.getLOG_I(), msg);
      }
      deliverResultToReceiver(FAILURE_RESULT, null, msg);
    }
    else {
      Address address = addresses.get(0);
      Location location = new Location();
      // Coordinates are set only if the address has both; otherwise they stay 0.0.
      if (address.hasLatitude() && address.hasLongitude()) {
        location.lat(address.getLatitude()).lng(address.getLongitude());
      }
      // The name comes from the locality, then the admin area, then the text query with its first
      // letter in upper case, so "paris" becomes "Paris". A coordinate query with neither field
      // keeps the default empty name.
      if (address.getLocality() != null) location.name(address.getLocality());
      else if (address.getAdminArea() != null) location.name(address.getAdminArea());
      else if (textQuery != null) {
        location.name(textQuery.substring(0, 1).toUpperCase() + textQuery.substring(1));
      }
      Log.i(App.Companion.getLOG_I(), "location:" + location);
      deliverResultToReceiver(SUCCESS_RESULT, location, "");
    }
  }

  private void deliverResultToReceiver(int resultCode, Location location, String msg) {
    Bundle bundle = new Bundle();
    bundle.putParcelable(RESULT_DATA, location);
    bundle.putString(RESULT_MSG, msg);
    mReceiver.send(resultCode, bundle);
  }

}
