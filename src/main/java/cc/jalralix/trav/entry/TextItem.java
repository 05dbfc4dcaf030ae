/*
 * Entry item holding one block of text at a given page and item index, shown with the plain
 * list-item layout.
 */
package cc.jalralix.trav.entry;

import cc.jalralix.trav.R;

public class TextItem extends EntryItem {

  public String text;

  public TextItem(int pageIndex, int itemIndex, String text) {
    this.pageIndex = pageIndex;
    this.itemIndex = itemIndex;
    this.text = text;
    viewType = R.layout.item_list_item;
  }
}
