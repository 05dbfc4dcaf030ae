/*
 * A list item type that holds no data of its own.
 */
package world.trav.activity.explore.list.view

class DiaryLabelItem : RecyclerViewItem()
