package cc.jalralix.trav.page;

import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import cc.jalralix.trav.map.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A photo entry of a page: one or more images (subItem), each with an optional place.
 */
public class ImageItem extends Item {
    public List<SubItem> subItem = new ArrayList<>();

    public ImageItem(Uri[] uris) {
        super(TYPE_IMAGE);
        setUris(uris);
    }

    public ImageItem(List<SubItem> subItems) {
        super(TYPE_IMAGE);
        subItem.addAll(subItems);
    }

    /**
     * Replaces the images; the new ones have no place until setLocationFromUri reads it.
     */
    public void setUris(Uri[] uris) {
        subItem = new ArrayList<>();
        for (Uri uri : uris) subItem.add(new SubItem(uri));
    }

    /**
     * Reads each image's GPS position from its EXIF data into its place, and makes the first one
     * found the item's location (none found: no location).
     */
    public void setLocationFromUri() {
        location = null;
        for (SubItem sub : subItem) {
            float[] latLng = new float[2];
            try {
                if (sub.uri == null || !new ExifInterface(sub.uri.getPath()).getLatLong(latLng)) continue;
            } catch (IOException e) {
                continue;
            }
            sub.location = Location.newLocation(latLng[0], latLng[1], "");
            if (location == null) location = Location.newLocation(sub.location);
        }
    }

    /**
     * One image of the item and where it was taken.
     */
    public static class SubItem implements Parcelable {
        public Uri uri;
        public Location location;

        public SubItem(Uri uri) {
            this.uri = uri;
        }

        private SubItem(Parcel in) {
            uri = in.readParcelable(Uri.class.getClassLoader());
            location = in.readParcelable(Location.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(uri, flags);
            dest.writeParcelable(location, flags);
        }

        public static final Parcelable.Creator<SubItem> CREATOR = new Parcelable.Creator<SubItem>() {
            public SubItem createFromParcel(Parcel in) {
                return new SubItem(in);
            }

            public SubItem[] newArray(int size) {
                return new SubItem[size];
            }
        };
    }
}
