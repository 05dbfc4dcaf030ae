/*
 * List item whose view type is the loading_item layout id.
 */
package world.trav.activity.explore.journal.view

import cc.jalralix.trav.R
import cc.jalralix.trav.util.AppRecyclerView

class LoadingItem : AppRecyclerView.Item() {

    init {
        viewType = R.layout.loading_item
    }
}
