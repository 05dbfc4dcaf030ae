/*
 * Base row type: page and item indices plus the view type used for rendering.
 */
package cc.jalralix.trav.entry;

public abstract class EntryItem {
    public int pageIndex;
    public int itemIndex;
    public int viewType;
}
