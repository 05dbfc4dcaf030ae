/*
 * Entry item for the given page that renders with the new-middle-item layout.
 */
package cc.jalralix.trav.entry;

import cc.jalralix.trav.R;

public class NewMiddleItem extends EntryItem {
  public NewMiddleItem(int pageIndex) {
    this.pageIndex = pageIndex;
    this.viewType = R.layout.item_list_item_new_middle_item;
  }
}
