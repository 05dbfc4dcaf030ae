package cc.jalralix.trav.page;

/**
 * List row heading a page: its date as text and its location.
 */
public class PageInfoItem extends Item {
    public PageInfoItem(String text) {
        this.text = text;
    }
}
