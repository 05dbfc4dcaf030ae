/*
 * Marks the list row that shows the user's profile header.
 */
package cc.jalralix.trav.user;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;

public class HeadItem extends AppRecyclerView.Item {
    HeadItem() {
        viewType = R.layout.user_head;
    }
}
