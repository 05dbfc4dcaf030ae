/*
 * Holds one notification record that can be passed between components as a Parcelable. It is
 * created either through the deprecated factory or through the nested builder, and both paths
 * stamp the id from the current time via Util.getIDStyleDate. The builder fills the remaining
 * fields through chained setters and returns its single instance from build. writeToParcel and the
 * Parcel constructor must keep the same field order, because reading back is purely positional.
 */
package cc.jalralix.trav.notification;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import cc.jalralix.trav.util.Util;

import java.util.Date;

public class Notification implements Parcelable{

    public static final String ON_NOTIFICATION_RECEIVED_ACTION = "onNotificationReceived";
    /**
     * Key for a notification id in a task bundle; NotificationLoader filters on it to return a
     * single record.
     */
    public static final String NOTIFICATION_ID = "notificationId";
    /**
     * Key in the data bundle that names what a tap should open; the fragment acts only on the two
     * values below.
     */
    public static final String TYPE = "type";
    public static final String TYPE_VIEW_DIARY = "view_diary";
    public static final String TYPE_VIEW_TRAVELLER = "view_traveller";

    public String id;
    public String title;
    public String message;
    public String iconImage;
    public int iconId;
    /**
     * Optional extras; when null, a tap opens the plain news screen instead of a diary or
     * traveller view.
     */
    public Bundle data;
    /**
     * Display text; the loader replaces it with the file's last-modified time.
     */
    public String date;


    private Notification(){}
    /**
     * Reads the fields in exactly the order writeToParcel writes them, and unmarshals the bundle
     * with this class's class loader.
     */
    private Notification(Parcel in){
        this.id = in.readString();
        this.title = in.readString();
        this.message = in.readString();
        this.iconImage = in.readString();
        this.iconId = in.readInt();
        this.data = in.readBundle(getClass().getClassLoader());
        this.date = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeString(this.iconImage);
        dest.writeInt(this.iconId);
        dest.writeBundle(this.data);
        dest.writeString(this.date);
    }

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    @Deprecated
    public static Notification newInstance(String title, String message, int icon){
        Notification notification = new Notification();
        notification.id = Util.getIDStyleDate(new Date());
        notification.title = title;
        notification.message = message;
        notification.iconId = icon;
        return notification;
    }

    public static class NotificationBuilder{
        /**
         * Created once per builder, so each build call returns the same object, and any later
         * setter call also changes a notification already built.
         */
        private final Notification notification;

        public NotificationBuilder(){
            this.notification = new Notification();
            this.notification.id = Util.getIDStyleDate(new Date());
        }
        public NotificationBuilder setTitle(String title){
            notification.title = title;
            return this;
        }
        public NotificationBuilder setMessage(String message){
            notification.message = message;
            return this;
        }
        // iconImage, iconId should only use 1
        public NotificationBuilder setIconImage(String image){
            notification.iconImage = image;
            return this;
        }
        /**
         * This overload sets iconId, which the adapter checks first: any non-zero value shows the
         * logo and the image string is ignored.
         */
        public NotificationBuilder setIconImage(int icon){
            notification.iconId = icon;
            return this;
        }
        public NotificationBuilder setData(Bundle data){
            notification.data = data;
            return this;
        }
        public NotificationBuilder setDate(String date){
            notification.date = date;
            return this;
        }
        public Notification build(){
            return notification;
        }
    }
}
