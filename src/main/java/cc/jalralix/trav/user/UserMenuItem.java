/*
 * Marks a list row that inflates the user menu layout.
 */
package cc.jalralix.trav.user;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;

class UserMenuItem extends AppRecyclerView.Item {
    UserMenuItem() {
        viewType = R.layout.user_menu;
    }
}
