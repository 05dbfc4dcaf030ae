package cc.jalralix.trav.page;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A java.util.Date that can be put in a Bundle; pages, diaries and pickers keep their dates in it.
 */
public class Date extends java.util.Date implements Parcelable {

    public Date() {
    }

    public Date(long time) {
        super(time);
    }

    public static Date newDate(java.util.Date date) {
        return new Date(date.getTime());
    }

    /**
     * The same instant as a plain java.util.Date, for Calendar and formatters.
     */
    public static java.util.Date getNormal(Date date) {
        return new java.util.Date(date.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getTime());
    }

    public static final Parcelable.Creator<Date> CREATOR = new Parcelable.Creator<Date>() {
        public Date createFromParcel(Parcel in) {
            return new Date(in.readLong());
        }

        public Date[] newArray(int size) {
            return new Date[size];
        }
    };
}
