package cc.jalralix.trav.page;

/**
 * List row of a text entry being written, not yet added to the page.
 */
public class NewTextItem extends Item {
    public NewTextItem(String text) {
        this.text = text;
    }
}
