package cc.jalralix.trav.page;

/**
 * A text entry of a page.
 */
public class TextItem extends Item {
    public TextItem(String text) {
        super(TYPE_TEXT);
        this.text = text;
    }
}
