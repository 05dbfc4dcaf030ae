/*
 * Model for a journal summary's meta info. The nested Data carries three counts and travels in a
 * Parcel as ints.
 */
package cc.jalralix.trav.explore.list.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "meta_info" of a journal summary: how many days, places and photos the journal holds.
 */
public class DiaryMetaInfoJson {

    public static class Data implements Parcelable {
        public int day_count;
        public int location_count;
        public int photo_count;

        public Data() {
        }

        /**
         * Reads in the same order writeToParcel writes: days, places, photos. Changing one order
         * without the other mixes up the counts.
         */
        private Data(Parcel in) {
            day_count = in.readInt();
            location_count = in.readInt();
            photo_count = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(day_count);
            dest.writeInt(location_count);
            dest.writeInt(photo_count);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Lets Android rebuild Data objects and arrays from a Parcel.
         */
        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }
}
