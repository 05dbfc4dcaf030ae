/*
 * Profile list item that draws the logout row and records which login method the user signed in
 * with, one of the three constants below.
 */
package cc.jalralix.trav.profile;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;

/**
 * logout item for the profile list
 */

class ProfileLogout extends AppRecyclerView.Item {

    final static int FB_LOGIN = 0;
    final static int EMAIL_LOGIN = 1;
    final static int GOOGLE_LOGIN = 2;
    final static public String LOGIN_METHOD = "loginMethod";
    int loginMethod;

    ProfileLogout(int loginMethod) {
        this.loginMethod = loginMethod;
        viewType = R.layout.profile_logout;
    }

}
