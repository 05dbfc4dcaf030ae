/*
 * Item subtype for display-only rows, tagged by string type constants.
 */
package cc.jalralix.trav.page;

public class UIItem extends Item {
    public static final String TYPE_EMPTY = "empty";
    public static final String TYPE_UPLOAD_STATUS = "uploadStatus";
}
