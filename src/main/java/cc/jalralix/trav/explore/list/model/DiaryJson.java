/*
 * Holds one journal's summary and moves it between Android components as a Parcelable, together
 * with a nested parcelable owner record. The private constructor reads fields in exactly the order
 * writeToParcel writes them, so both must change together. CREATOR is the hook the platform uses
 * to rebuild instances and arrays. The counts and user_id are private, start at -1, and are set
 * only when an object is read from a parcel.
 */
package cc.jalralix.trav.explore.list.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DiaryJson implements Parcelable {
    public String id;
    public String name;
    public String description;
    public String picUri;
    public String createDate;
    public int view_count;
    public String status;
    public String invite_follow;
    /**
     * May be null after the no-arg constructor; writeParcelable and readParcelable carry a null
     * through the parcel as null.
     */
    public DiaryMetaInfoJson.Data meta_info;
    /**
     * The platform looks up this static field by name to rebuild DiaryJson objects and arrays from
     * a parcel.
     */
    public static final Creator<DiaryJson> CREATOR = new Creator<DiaryJson>() {
        @Override
        public DiaryJson createFromParcel(Parcel in) {
            return new DiaryJson(in);
        }

        @Override
        public DiaryJson[] newArray(int size) {
            return new DiaryJson[size];
        }
    };

    /**
     * -1 marks a count that is not known; it survives a parcel round trip unchanged.
     */
    private int dateCount = -1;
    private int locationCount = -1;
    private int photoCount = -1;
    private int user_id = -1;
    /**
     * Starts as an empty User, so callers can read user fields right after the no-arg constructor
     * without a null check on user itself.
     */
    public User user = new User();

    /**
     * JournalModel also uses an instance from this constructor as a failure placeholder,
     * recognised by its null id.
     */
    public DiaryJson(){

    }

    /**
     * Each read must match the type and position of the corresponding write; reordering one side
     * shifts every later field.
     */
    private DiaryJson(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        picUri = in.readString();
        dateCount = in.readInt();
        locationCount = in.readInt();
        photoCount = in.readInt();
        user_id = in.readInt();
        // Passing User's class loader lets readParcelable find the nested class when it rebuilds
        // the object.
        user = in.readParcelable(User.class.getClassLoader());
        createDate = in.readString();
        meta_info = in.readParcelable(DiaryMetaInfoJson.Data.class.getClassLoader());
        view_count = in.readInt();
        status = in.readString();
        invite_follow = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(picUri);
        dest.writeInt(dateCount);
        dest.writeInt(locationCount);
        dest.writeInt(photoCount);
        dest.writeInt(user_id);
        dest.writeParcelable(user, flags);
        dest.writeString(createDate);
        dest.writeParcelable(meta_info, flags);
        dest.writeInt(view_count);
        dest.writeString(status);
        dest.writeString(invite_follow);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Owner profile attached to a diary; the follower counts are kept as strings, and its five
     * fields are parcelled in a fixed order.
     */
    public static class User implements Parcelable{
        public String id;
        public String picture;
        public String name;
        public String follower_count;
        public String following_user_count;

        public User(){

        }
        User(Parcel in) {
            id = in.readString();
            picture = in.readString();
            name = in.readString();
            follower_count = in.readString();
            following_user_count = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(picture);
            dest.writeString(name);
            dest.writeString(follower_count);
            dest.writeString(following_user_count);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<User> CREATOR = new Creator<User>() {
            @Override
            public User createFromParcel(Parcel in) {
                return new User(in);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };

    }
}
