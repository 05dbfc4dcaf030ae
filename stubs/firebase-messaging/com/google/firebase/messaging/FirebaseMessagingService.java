// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose
// onMessageReceived the app overrides; nothing connects to a messaging service, so messages arrive
// only when a caller (a test) invokes onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    /** Called with each received message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
