/*
 * A list item type that carries no data of its own.
 */
package cc.jalralix.trav.explore.list.view;

public class DiaryLabelItem extends RecyclerViewItem {
}
