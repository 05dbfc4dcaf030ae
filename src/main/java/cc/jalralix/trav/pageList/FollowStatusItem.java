/*
 * List entry that holds a follow state, one of the three STATUS constants, in a public mutable
 * field.
 */
package cc.jalralix.trav.pageList;

import cc.jalralix.trav.page.UIItem;

public class FollowStatusItem extends UIItem {
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_FOLLOWED = 1;
    public static final int STATUS_TO_FOLLOW = 2;

    public int status;

    public FollowStatusItem(int status) {
        this.status = status;
    }
}
