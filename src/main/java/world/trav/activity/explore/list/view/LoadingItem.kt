/*
 * Empty row type marking a load that is still in progress.
 */
package world.trav.activity.explore.list.view

class LoadingItem : RecyclerViewItem()
