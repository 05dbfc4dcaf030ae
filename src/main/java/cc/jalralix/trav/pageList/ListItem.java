package cc.jalralix.trav.pageList;

import cc.jalralix.trav.page.Item;

/**
 * this interface provides method to be implemented
 * for a custom ListItem. This gives flexibility to have
 * multiple compound lists inside a regular list.
 */
public interface ListItem {
    Item getFirstItem();

    /**
     * The position indexes the items inside this row, not the outer list.
     */
    Item getItem(int position);
}
