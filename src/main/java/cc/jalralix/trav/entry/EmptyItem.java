/*
 * An entry item that adds no fields or behaviour of its own.
 */
package cc.jalralix.trav.entry;

public class EmptyItem extends EntryItem {
}
