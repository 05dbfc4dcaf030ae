package cc.jalralix.trav.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cc.jalralix.trav.R;
import cc.jalralix.trav.profile.UserProfile;

import com.google.android.gms.appinvite.AppInviteInvitation;

/**
 * App-wide screen helpers.
 */
public class AppAct {

    /**
     * App Invite asking friends to follow the logged-in traveller; its deep link
     * "/traveller/<id>/follow" is the one DeepLinkRouter routes to the traveller page.
     */
    public static Intent createFollowTravellerInviteIntent(Context context) {
        String deepLink = ServerRequest.buildUrl(context, "/traveller/" + UserProfile.getInstance(context).getId() + "/follow");
        return new AppInviteInvitation.IntentBuilder(context.getString(R.string.invitation_title))
                .setMessage(context.getString(R.string.invite_friends_to_follow))
                .setDeepLink(Uri.parse(deepLink))
                .build();
    }
}
