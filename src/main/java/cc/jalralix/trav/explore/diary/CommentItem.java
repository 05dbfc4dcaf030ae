/*
 * Holds one comment row's image source, text and display date. Callers set the date after
 * construction, and the view type is the comment_item layout.
 */
package cc.jalralix.trav.explore.diary;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;

class CommentItem extends AppRecyclerView.Item {
    String profileImage;
    String comment;
    String date;

    CommentItem(String profileImage, String comment) {
        this.profileImage = profileImage;
        this.comment = comment;
        viewType = R.layout.comment_item;
    }
}
