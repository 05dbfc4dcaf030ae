/*
 * Wraps one or more Items as a ListItem for the page list, with page and item indexes that stay -1
 * unless a constructor sets them. getFirstItem and setFirstItem use index 0, so they need at least
 * one item; the List constructor given an empty list leaves none, and these calls then throw.
 * emptyBox gives a single empty TextItem.
 */
package cc.jalralix.trav.pageList;

import cc.jalralix.trav.page.Item;
import cc.jalralix.trav.page.TextItem;

import java.util.ArrayList;
import java.util.List;

public class PageListItem implements ListItem {
    public int pageIndex = -1;
    public int itemIndex = -1;

    private List<Item> item = new ArrayList<>();

    public PageListItem(int pageIndex, Item item) {
        this.item.add(item);
        this.pageIndex = pageIndex;
    }

    public PageListItem(Item item) {
        this.item.add(item);
    }

    public PageListItem(List<Item> item) {
        this.item.addAll(item);
    }

    public void setFirstItem(Item item) {
        set(0, item);
    }

    public void set(int i, Item item) {
        this.item.set(i, item);
    }

    public static PageListItem emptyBox() {
        return new PageListItem(new TextItem(""));
    }

    @Override
    public Item getFirstItem() {
        return item.get(0);
    }

    @Override
    public Item getItem(int position) {
        return item.get(position);
    }

    public PageListItem(int pageIndex, int itemIndex, Item item) {
        this.item.add(item);
        this.pageIndex = pageIndex;
        this.itemIndex = itemIndex;
    }
}
