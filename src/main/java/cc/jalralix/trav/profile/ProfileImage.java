/*
 * Profile picture row item: holds the picture path and uses the profile_image layout id as its
 * view type.
 */
package cc.jalralix.trav.profile;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;

class ProfileImage extends AppRecyclerView.Item {

    public String uri;

    public ProfileImage(String imagePath) {
        this.uri = imagePath;
        viewType = R.layout.profile_image;
    }
}
