package cc.jalralix.trav.page;

/**
 * List row showing a text entry open for editing, holding the text it started with.
 */
public class EditableTextItem extends Item {
    public EditableTextItem(String text) {
        this.text = text;
    }
}
