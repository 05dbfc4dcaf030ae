package cc.jalralix.trav.explore.list.view;

/**
 * Common base class of common item types
 */
public abstract class RecyclerViewItem {
}
