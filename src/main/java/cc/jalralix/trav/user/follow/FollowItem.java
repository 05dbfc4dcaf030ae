/*
 * Wraps one user as a list row whose view type is the follow_item layout that FollowAdapter
 * inflates and binds.
 */
package cc.jalralix.trav.user.follow;

import cc.jalralix.trav.R;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.util.AppRecyclerView;

public class FollowItem extends AppRecyclerView.Item {

    public DiaryJson.User user;

    public FollowItem(DiaryJson.User user) {
        this.user = user;
        viewType = R.layout.follow_item;
    }
}
