package cc.jalralix.trav.profile;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;

/**
 * review item for the profile list
 */

class Review extends AppRecyclerView.Item {

    public Review() {
        viewType = R.layout.profile_list_item;
    }
}
