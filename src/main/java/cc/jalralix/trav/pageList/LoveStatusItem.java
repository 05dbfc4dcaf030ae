/*
 * List entry that holds a love state, one of the three STATUS constants, and a count; both are
 * public mutable fields.
 */
package cc.jalralix.trav.pageList;

import cc.jalralix.trav.page.UIItem;

public class LoveStatusItem extends UIItem {

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_LOVED = 1;
    public static final int STATUS_TO_LOVE = 2;

    public int count;
    public int status;

    public LoveStatusItem(int status, int count) {
        this.status = status;
        this.count = count;
    }
}
