package cc.jalralix.trav.page;

/**
 * List row offering to add a text or a photo entry at its position.
 */
public class NewItem extends Item {
}
