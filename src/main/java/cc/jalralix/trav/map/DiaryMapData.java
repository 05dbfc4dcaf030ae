/*
 * Carries the map points of one diary as two lists of MapDot, which can be sent between components
 * as a Parcelable. The route list holds page locations and the place list holds photo locations.
 * Each MapDot has a position, an optional name and the diary item position it points back to. Each
 * constructor that reads from a Parcel must read fields in the same order writeToParcel writes
 * them.
 */
package cc.jalralix.trav.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DiaryMapData implements Parcelable {
  public static final Creator<DiaryMapData> CREATOR = new Creator<DiaryMapData>() {
    @Override public DiaryMapData createFromParcel(Parcel in) {
      return new DiaryMapData(in);
    }

    @Override public DiaryMapData[] newArray(int size) {
      return new DiaryMapData[size];
    }
  };
  @SuppressWarnings("WeakerAccess") public List<MapDot> route = new ArrayList<>();
  @SuppressWarnings("WeakerAccess") public List<MapDot> place = new ArrayList<>();

  @SuppressWarnings("unused") protected DiaryMapData(Parcel in) {
    // Reads route before place, matching the order writeToParcel writes them.
    route = in.createTypedArrayList(MapDot.CREATOR);
    place = in.createTypedArrayList(MapDot.CREATOR);
  }

  /**
   * Keeps the given lists themselves, so later changes to them by the caller show through here.
   */
  public DiaryMapData(List<MapDot> route, List<MapDot> place) {
    this.route = route;
    this.place = place;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(route);
    dest.writeTypedList(place);
  }

  /**
   * A single map point; itemPosition is the index the map screen returns when its marker is
   * tapped.
   */
  public static class MapDot implements Parcelable {
    public LatLng latLng;
    public String placeName;
    public int itemPosition;

    public MapDot() {
    }

    public static MapDot newMapDot(LatLng latLng, String placeName, int itemPosition) {
      MapDot instance = new MapDot();
      instance.latLng = latLng;
      instance.placeName = placeName;
      instance.itemPosition = itemPosition;

      return instance;
    }

    protected MapDot(Parcel in) {
      latLng = in.readParcelable(LatLng.class.getClassLoader());
      // The read order is latLng, itemPosition, then placeName, the same order writeToParcel uses.
      itemPosition = in.readInt();
      placeName = in.readString();
    }

    public static final Creator<MapDot> CREATOR = new Creator<MapDot>() {
      @Override public MapDot createFromParcel(Parcel in) {
        return new MapDot(in);
      }

      @Override public MapDot[] newArray(int size) {
        return new MapDot[size];
      }
    };

    @Override public int describeContents() {
      return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeParcelable(latLng, flags);
      dest.writeInt(itemPosition);
      dest.writeString(placeName);
    }
  }
}
