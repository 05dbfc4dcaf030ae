package cc.jalralix.trav.page;

import android.net.Uri;

import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.util.Util;

/**
 * One entry of a page, stored in the page JSON's itemList; "type" tells PageGson which subclass to
 * read it back as. View rows (header, editors) extend it too.
 */
public class Item {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_IMAGE = "image";

    public String type;
    public String id;
    public String text;
    public Location location;

    public Item() {
    }

    /**
     * A new content item of the given type, with an id made from the current time.
     */
    Item(String type) {
        this.type = type;
        this.id = Util.getCompatMiliDate(new java.util.Date());
    }

    public static Item newItem(String text) {
        return new TextItem(text);
    }

    public static Item newItem(Uri[] imageUris) {
        return new ImageItem(imageUris);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
