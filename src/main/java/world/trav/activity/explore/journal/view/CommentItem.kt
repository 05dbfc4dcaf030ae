/*
 * Holds one comment row's data and sets its viewType to the comment_item layout.
 */
package world.trav.activity.explore.journal.view

import cc.jalralix.trav.R
import cc.jalralix.trav.util.AppRecyclerView

class CommentItem(var profileImage: String, var comment: String) : AppRecyclerView.Item() {

    var date: String? = null

    init {
        viewType = R.layout.comment_item
    }
}
