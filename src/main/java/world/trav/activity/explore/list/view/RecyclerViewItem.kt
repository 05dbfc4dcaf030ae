/*
 * Common base for list row types such as LoadingItem and LoadingErrorItem.
 */
package world.trav.activity.explore.list.view

abstract class RecyclerViewItem
