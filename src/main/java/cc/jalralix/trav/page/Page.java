/*
 * Holds one diary page: its ids, name, creation date, location, template, description, upload
 * status and an ordered list of items. Each mutator that takes Observer varargs changes the field,
 * then wraps the new value in a ChangeObserver.Bundle keyed by diary id and page id and hands it
 * to each observer. Adding an item while the creation date is still null also stamps the page with
 * the current time, which sends a creationDate update ahead of the itemList update. The class is
 * Parcelable so a page can travel in Intents and fragment arguments.
 */
package cc.jalralix.trav.page;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

public class Page implements Parcelable {


    /**
     * Kept in display order. Inserts accept 0..size and set or remove accept 0..size-1; other
     * positions make ArrayList throw IndexOutOfBoundsException.
     */
    private final ArrayList<Item> itemList = new ArrayList<>();
    private String diaryId;
    private String id;
    private String name;
    private Date creationDate;
    private Location location;
    /**
     * Default for pages made by the public constructors; the Parcel constructor overwrites it.
     */
    private String templateId = "photowithtext";
    private String description;
    /**
     * New pages start as pending upload until setStatus moves them on.
     */
    private int status = STATUS_PENDING_UPLOAD;
    public Page() {

    }

    public static final int STATUS_PENDING_UPLOAD = 0;
    public static final int STATUS_UPLOADED = 1;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    private Page(Parcel in) {
        this.id = in.readString();
        this.diaryId = in.readString();
        this.name = in.readString();
        this.creationDate = in.readParcelable(Date.class.getClassLoader());
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.templateId = in.readString();
        this.description = in.readString();
        this.status = in.readInt();
    }

    @Deprecated
    public Page(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The id is the Util.getIDStyleDate string with count appended, and the name is that same id
     * after "Page ". With a date string D and count 3 the id is D3 and the name "Page D3".
     */
    public static Page newInstance(int count) {
        String dateString = Util.getIDStyleDate(new java.util.Date());
        return new Page(dateString + count, "Page " + dateString + count);
    }

    public void setDiaryId(String diaryId) {
        this.diaryId = diaryId;
    }

    public String getDiaryId() {
        return diaryId;
    }

    public Date getCreationDate() {
        return creationDate;
    }


    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Stores the date, then sends observers the text Util.getStandardDateTime makes from
     * Date.getNormal, not the Date itself, under scope creationDate.
     */
    public void setCreationDate(Date creationDate, Observer... observer) {
        setCreationDate(creationDate);
        notifyObservers(observer, "creationDate", Util.getStandardDateTime(Date.getNormal(creationDate)));
    }

    /**
     * Sends the same message as the setter without storing anything.
     */
    public void notifyCreationDateObservers(Date creationDate, Observer... observer) {
        notifyObservers(observer, "creationDate", Util.getStandardDateTime(Date.getNormal(creationDate)));
    }

    public String getName() {
        return name;
    }

    public String getTemplateId() {
        return templateId;
    }

    public boolean isEmpty() {
        return itemList.isEmpty();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLocation(Location location, Observer... observer) {
        setLocation(location);
        notifyObservers(observer, "location", location);
    }

    public void notifyLocationObservers(Location location, Observer... observer) {
        notifyObservers(observer, "location", location);
    }

    /**
     * When creationDate is null the nested setCreationDate notifies the same observers first, so
     * they see creationDate before itemList.
     */
    public void addItem(String content, Observer... observer) {
        itemList.add(Item.newItem(content));
        if (creationDate == null) setCreationDate(new Date(), observer);
        notifyObservers(observer, "itemList", itemList);
    }

    /**
     * position may equal the current size, which appends.
     */
    public void addItem(int position, String content, Observer... observer) {
        itemList.add(position, Item.newItem(content));
        if (creationDate == null) setCreationDate(new Date(), observer);
        notifyObservers(observer, "itemList", itemList);
    }

    public void addItem(Uri[] imageUri, Observer... observer) {
        itemList.add(Item.newItem(imageUri));
        if (creationDate == null) setCreationDate(new Date(), observer);
        notifyObservers(observer, "itemList", itemList);
    }

    public void addItem(int position, Uri[] imageUri, Observer... observer) {
        itemList.add(position, Item.newItem(imageUri));
        if (creationDate == null) setCreationDate(new Date(), observer);
        notifyObservers(observer, "itemList", itemList);
    }

    public void removeItem(int position, Observer... observer) {
        itemList.remove(position);
        notifyObservers(observer, "itemList", itemList);
    }

    /**
     * Matches by equals; if the item is absent the list is unchanged but observers are still
     * notified.
     */
    public void removeItem(Item item, Observer... observer) {
        itemList.remove(item);
        notifyObservers(observer, "itemList", itemList);
    }

    public void setItem(int index, Item item, Observer... observer) {
        itemList.set(index, item);
        notifyObservers(observer, "itemList", itemList);
    }

    public void notifyItemListObservers(Observer... observer) {
        notifyObservers(observer, "itemList", itemList);
    }

    public Item getItemAt(int index) {
        return itemList.get(index);
    }

    /**
     * Backed by itemList, so later adds and removes show through; writes through the view throw
     * UnsupportedOperationException.
     */
    public List<Item> getItemsView() {
        return Collections.unmodifiableList(itemList);
    }

    public int getItemsCount() {
        return itemList.size();
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(diaryId);
        dest.writeString(name);
        dest.writeParcelable(creationDate, flags);
        dest.writeParcelable(location, flags);
        dest.writeString(templateId);
        dest.writeString(description);
        dest.writeInt(status);
    }

    /**
     * Varargs with no observers arrive as an empty array, so the bundle is built and the loop runs
     * zero times; only an explicit null skips it. Each call makes a fresh bundle with one scope
     * and value, update gets null for the Observable, and for itemList the field itself is passed.
     */
    private void notifyObservers(Observer[] observers, String scope, Object data) {
        if (observers != null) {
            ChangeObserver.Bundle cb = new ChangeObserver.Bundle(diaryId, id);
            cb.addData(scope, data);

            for (Observer o : observers
                    ) {
                o.update(null, cb);
            }
        }
    }


    /**
     * Android uses this creator to rebuild a Page from a Parcel; newArray only allocates.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Counts photos, not items: each ImageItem adds the size of its subItem list and any other
     * item adds nothing. Items holding 3 photos, text and 2 photos give 5.
     */
    public int getImageCount() {
        int imageCount = 0;

        for (Item item : itemList) {
            if (item instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) item;
                imageCount += imageItem.subItem.size();
            }
        }
        return imageCount;
    }
}
