/*
 * Entry list element for a page's new-item row, with its own layout.
 */
package cc.jalralix.trav.entry;

import cc.jalralix.trav.R;

public class NewItem extends EntryItem {

    public NewItem(int pageIndex) {
        this.pageIndex = pageIndex;
        this.viewType = R.layout.item_list_item_new_item;
    }
}
