/*
 * Entry list element that pairs a page image item with its page index and its position within that
 * page.
 */
package cc.jalralix.trav.entry;

public class ImageItem extends EntryItem {

    public cc.jalralix.trav.page.ImageItem imageItem;
    public ImageItem(int pageIndex, int indexInPage, cc.jalralix.trav.page.ImageItem imageItem) {
        this.itemIndex = indexInPage;
        this.imageItem = imageItem;
        this.pageIndex = pageIndex;
    }

}
