/*
 * Describes a diary as a tree of Parcelable value objects so it can be passed between Android
 * components inside a Parcel. The root holds pages. Each page holds a date, a place and items, and
 * each item holds sub-items that carry an image and a place. Every type writes its fields in
 * writeToParcel and reads them back in a Parcel constructor in the same order, and its CREATOR
 * hands that constructor to the framework. Single nested objects go through writeParcelable and
 * readParcelable, and arrays go through writeTypedArray and createTypedArray with the element
 * type's CREATOR.
 */
package cc.jalralix.trav.explore.diary;

import android.os.Parcel;
import android.os.Parcelable;

import cc.jalralix.trav.explore.list.model.DiaryJson;

/**
 * The fields are declared in the same order as the Parcel layout, but only the sequence in
 * writeToParcel and in the private constructor defines that layout.
 */
public class MobileDiaryJson implements Parcelable {
    public String id;
    public String name;
    public Page[] pages;
    public int love_count;
    /**
     * Elements are rebuilt with DiaryJson.User.CREATOR, so that type's own read and write order
     * governs this part of the stream.
     */
    public DiaryJson.User[] love_users;
    public String about;
    public Cover cover;
    public String created_at;
    public int user_id;
    public int view_count;

    public static class LocalImage implements Parcelable {
        public int height;
        public String source;
        public int width;

        public LocalImage() {
        }

        /**
         * Reads height, source and width in the order writeToParcel writes them. Reading them in
         * another order would put string data into an int field and shift every later read in the
         * enclosing object.
         */
        LocalImage(Parcel parcel) {
            this.height = parcel.readInt();
            this.source = parcel.readString();
            this.width = parcel.readInt();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(this.height);
            parcel.writeString(this.source);
            parcel.writeInt(this.width);
        }

        /**
         * Used by readParcelable and createTypedArray in the enclosing types to rebuild a
         * LocalImage; newArray supplies the array for typed array reads.
         */
        public static final Creator<LocalImage> CREATOR = new Creator<LocalImage>() {
            public LocalImage createFromParcel(Parcel parcel) {
                return new LocalImage(parcel);
            }

            public LocalImage[] newArray(int size) {
                return new LocalImage[size];
            }
        };
    }

    public static class SubItem implements Parcelable {
        public LocalImage local_image;
        public String text;
        public Place place;

        public SubItem() {

        }

        public SubItem(Parcel parcel) {
            // The class loader lets readParcelable resolve the class name that writeParcelable
            // stored. A null image or place written by writeParcelable comes back as null here.
            this.local_image = (LocalImage) parcel.readParcelable(LocalImage.class.getClassLoader());
            this.text = parcel.readString();
            this.place = (Place) parcel.readParcelable(Place.class.getClassLoader());
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeParcelable(this.local_image, flags);
            parcel.writeString(this.text);
            parcel.writeParcelable(this.place, flags);
        }

        public static final Creator<SubItem> CREATOR = new Creator<SubItem>() {
            public SubItem createFromParcel(Parcel parcel) {
                return new SubItem(parcel);
            }

            public SubItem[] newArray(int size) {
                return new SubItem[size];
            }
        };
    }

    public static class Page implements Parcelable {
        public Date created_time;
        public String id;
        public Item[] items;
        public Place place;

        public Page() {

        }

        Page(Parcel parcel) {
            // Reads four entries in the order writeToParcel writes them: date, id, the items
            // array, then place.
            this.created_time = (Date) parcel.readParcelable(Date.class.getClassLoader());
            this.id = parcel.readString();
            // createTypedArray reads the length that writeTypedArray wrote first. A null array,
            // stored as length -1, comes back as null, and an empty array comes back with zero
            // length.
            this.items = parcel.createTypedArray(Item.CREATOR);
            this.place = (Place) parcel.readParcelable(Place.class.getClassLoader());
        }

        public int describeContents() {
            return 0;
        }

        /**
         * The flags are passed unchanged to every nested write.
         */
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeParcelable(this.created_time, flags);
            parcel.writeString(this.id);
            parcel.writeTypedArray(this.items, flags);
            parcel.writeParcelable(this.place, flags);
        }

        public static final Creator<Page> CREATOR = new Creator<Page>() {
            public Page createFromParcel(Parcel parcel) {
                return new Page(parcel);
            }

            public Page[] newArray(int size) {
                return new Page[size];
            }
        };
    }

    public static class Date implements Parcelable {
        public String date;
        /**
         * Package-private but still parceled, so it survives a round trip even though code outside
         * this package cannot read it.
         */
        int timezone_type;
        String timezone;

        public Date() {

        }

        Date(Parcel parcel) {
            this.date = parcel.readString();
            this.timezone_type = parcel.readInt();
            this.timezone = parcel.readString();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.date);
            parcel.writeInt(this.timezone_type);
            parcel.writeString(this.timezone);
        }

        public static final Creator<Date> CREATOR = new Creator<Date>() {
            public Date createFromParcel(Parcel parcel) {
                return new Date(parcel);
            }

            public Date[] newArray(int size) {
                return new Date[size];
            }
        };
    }

    public static class Item implements Parcelable{
        public String type;
        public String text;
        public SubItem[] sub_items;
        public String id;

        public Item() {

        }

        Item(Parcel parcel) {
            this.type = parcel.readString();
            this.text = parcel.readString();
            // Each SubItem in turn writes its image and place with writeParcelable, so an item
            // with images nests three levels deep in the stream.
            this.sub_items = parcel.createTypedArray(SubItem.CREATOR);
            this.id = parcel.readString();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.type);
            parcel.writeString(this.text);
            parcel.writeTypedArray(this.sub_items, flags);
            parcel.writeString(this.id);
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            public Item createFromParcel(Parcel parcel) {
                return new Item(parcel);
            }

            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    public static class Place implements Parcelable {
        public String id;
        public String name;
        public Location location;

        public Place() {

        }

        Place(Parcel parcel) {
            this.id = parcel.readString();
            this.name = parcel.readString();
            // Location is read last to match writeToParcel, which writes it after id and name.
            this.location = (Location) parcel.readParcelable(Location.class.getClassLoader());
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.id);
            parcel.writeString(this.name);
            parcel.writeParcelable(this.location, flags);
        }

        public static final Creator<Place> CREATOR = new Creator<Place>() {
            public Place createFromParcel(Parcel parcel) {
                return new Place(parcel);
            }

            public Place[] newArray(int size) {
                return new Place[size];
            }
        };
    }

    public static class Location implements Parcelable {
        String city;
        String country;
        public double latitude;
        public double longitude;
        String zip;

        public Location() {

        }

        Location(Parcel parcel) {
            this.city = parcel.readString();
            this.country = parcel.readString();
            // Latitude is read before longitude, as it is written. If only one side swapped them,
            // a point at 48.1, 11.5 would come back as 11.5, 48.1 with no error, because both
            // values are doubles.
            this.latitude = parcel.readDouble();
            this.longitude = parcel.readDouble();
            this.zip = parcel.readString();
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Writes two strings, two doubles and one string; the constructor above must consume the
         * same five entries in this order.
         */
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.city);
            parcel.writeString(this.country);
            parcel.writeDouble(this.latitude);
            parcel.writeDouble(this.longitude);
            parcel.writeString(this.zip);
        }

        public static final Creator<Location> CREATOR = new Creator<Location>() {
            public Location createFromParcel(Parcel parcel) {
                return new Location(parcel);
            }

            public Location[] newArray(int size) {
                return new Location[size];
            }
        };
    }

    public static class Cover implements Parcelable {
        public String local_source;

        public Cover() {

        }

        /**
         * The single string is the whole payload, so a Cover takes up one string in the stream
         * after the class name that writeParcelable records.
         */
        Cover(Parcel parcel) {
            this.local_source = parcel.readString();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.local_source);
        }

        public static final Creator<Cover> CREATOR = new Creator<Cover>() {
            public Cover createFromParcel(Parcel parcel) {
                return new Cover(parcel);
            }

            public Cover[] newArray(int size) {
                return new Cover[size];
            }
        };
    }

    /**
     * Leaves every field at its default: null references and zero counts and ids.
     */
    public MobileDiaryJson() {
    }

    /**
     * Private so that instances are built from a Parcel only through CREATOR. Reads ten entries in
     * the order writeToParcel writes them.
     */
    private MobileDiaryJson(Parcel parcel) {
        this.id = parcel.readString();
        this.name = parcel.readString();
        this.pages = parcel.createTypedArray(Page.CREATOR);
        this.love_count = parcel.readInt();
        this.love_users = parcel.createTypedArray(DiaryJson.User.CREATOR);
        this.about = parcel.readString();
        // The cover is stored with writeParcelable, so a null cover round-trips as null.
        this.cover = (Cover) parcel.readParcelable(Cover.class.getClassLoader());
        this.created_at = parcel.readString();
        this.user_id = parcel.readInt();
        this.view_count = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The arrays may be null; the constructor restores them as null because writeTypedArray
     * records the missing array as its length marker.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.name);
        // writeTypedArray writes the length and then each element's fields without a class name.
        // For that reason the reader must supply Page.CREATOR and cannot discover the element type
        // itself.
        parcel.writeTypedArray(this.pages, flags);
        parcel.writeInt(this.love_count);
        parcel.writeTypedArray(this.love_users, flags);
        parcel.writeString(this.about);
        parcel.writeParcelable(this.cover, flags);
        parcel.writeString(this.created_at);
        parcel.writeInt(this.user_id);
        parcel.writeInt(this.view_count);
    }

    /**
     * Android requires this public static CREATOR field to unparcel the class, for example when a
     * Bundle that holds a diary is read.
     */
    public static final Creator<MobileDiaryJson> CREATOR = new Creator<MobileDiaryJson>() {
        public MobileDiaryJson createFromParcel(Parcel parcel) {
            return new MobileDiaryJson(parcel);
        }

        public MobileDiaryJson[] newArray(int size) {
            return new MobileDiaryJson[size];
        }
    };
}
