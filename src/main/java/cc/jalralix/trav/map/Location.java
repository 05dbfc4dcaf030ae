/*
 * A latitude and longitude pair with a name, which can be passed as a Parcelable between
 * components. The setters return this so calls can be chained, and the static factories use that
 * chaining. Only lat, lng and name are parcelled, in that order. The cached LatLng is rebuilt on
 * demand.
 */
package cc.jalralix.trav.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Location implements Parcelable {
  public double lat;
  public double lng;
  /**
   * Defaults to the empty string, so a location without a name still prints and parcels a value.
   */
  public String name = "";
  /**
   * The LatLng is not parcelled; latLng() rebuilds it after a location is read back from a Parcel.
   */
  private LatLng latLng;

  public Location() {
  }

  protected Location(Parcel in) {
    lat = in.readDouble();
    lng = in.readDouble();
    name = in.readString();
  }

  public static final Creator<Location> CREATOR = new Creator<Location>() {
    @Override public Location createFromParcel(Parcel in) {
      return new Location(in);
    }

    @Override public Location[] newArray(int size) {
      return new Location[size];
    }
  };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeDouble(lat);
    dest.writeDouble(lng);
    dest.writeString(name);
  }

  public Location lat(double d) {
    lat = d;
    return this;
  }

  public Location lng(double d) {
    lng = d;
    return this;
  }

  public Location name(String s) {
    name = s;
    return this;
  }

  public static Location newLocation(double lat, double lng, String name) {
    return new Location().lat(lat).lng(lng).name(name);
  }

  /**
   * Copies the coordinates and the name into a new instance; the cached LatLng is not copied.
   */
  public static Location newLocation(Location location) {
    return new Location().lat(location.lat).lng(location.lng).name(location.name);
  }

  @Override public String toString() {
    return "lat:" + lat + ",lng:" + lng + ",name:" + name;
  }

  public LatLng latLng() {
    // The LatLng is built from lat and lng and reused until lat or lng changes, when it is rebuilt.
    if (this.latLng == null || latLng.latitude != lat || latLng.longitude != lng) {
      latLng = new LatLng(lat, lng);
    }
    return latLng;
  }
}
