/*
 * A list entry that holds editable text at a page and item position and uses the new-text item
 * layout as its view type.
 */
package cc.jalralix.trav.entry;

import cc.jalralix.trav.R;

public class EditableTextItem extends EntryItem {

  public String text;

  public EditableTextItem(int pageIndex, int itemIndex, String text) {
    this.pageIndex = pageIndex;
    this.itemIndex = itemIndex;
    this.text = text;
    viewType = R.layout.item_list_item_new_text;
  }
}
