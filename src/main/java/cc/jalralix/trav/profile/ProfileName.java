package cc.jalralix.trav.profile;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;

/**
 * profile name item for the profile list
 */

class ProfileName extends AppRecyclerView.Item {

    public String name;

    public ProfileName(String name) {
        this.name = name;
        viewType = R.layout.profile_name;
    }

}
