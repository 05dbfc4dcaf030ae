/*
 * List row for a page, rendered with the entry_bottom_menu layout.
 */
package cc.jalralix.trav.entry;

import cc.jalralix.trav.R;

class EntryBottomMenu extends EntryItem {
    EntryBottomMenu(int pageIndex) {
        super.pageIndex = pageIndex;
        super.viewType = R.layout.entry_bottom_menu;
    }
}
