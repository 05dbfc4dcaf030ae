// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks: getDynamicLink(Intent) reads the link
// straight from the intent's data Uri and returns an already completed Task; no link is resolved
// over the network.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /**
     * A completed, successful Task whose result holds the intent's data Uri as its link, or whose
     * result is null when the intent is null or carries no data.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        PendingDynamicLinkData data = link == null ? null : new PendingDynamicLinkData(link);
        return Tasks.forResult(data);
    }
}
