/*
 * Display item carrying an upload state; status holds one of the three STATUS constants and starts
 * as unknown.
 */
package cc.jalralix.trav.page;

public class UploadStatusItem extends UIItem {
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_TO_UPLOAD = 1;
    public static final int STATUS_UPLOAD_COMPLETED = 2;
    public int status = STATUS_UNKNOWN;

    public UploadStatusItem(int status) {
        this.status = status;
    }
}
