/*
 * Turns each incoming Firebase Cloud Messaging message into a Notification and, if it is complete,
 * runs it through a three-step chain: an async NotificationWriter task, then an async
 * NotificationSender task, then an app-wide broadcast. The service is its own AppAsyncTask
 * callback, so each finished task comes back through onPostTask, which uses the request code in
 * the task's Param to pick the next step. The Notification moves between steps inside the Bundle
 * given to and returned from each task.
 */
package cc.jalralix.trav.services;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.notification.Notification;
import cc.jalralix.trav.notification.NotificationSender;
import cc.jalralix.trav.notification.NotificationWriter;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import world.trav.App;
import world.trav.util.Log;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements AppAsyncTask.Callback{

    /**
     * These request codes only need to differ from each other, so onPostTask can tell which of the
     * two async steps has finished.
     */
    private static final int WRITE_NOTIFICATION_REQUEST = 6;
    private static final int SEND_NOTIFICATION_REQUEST = 7;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(App.Companion.getLOG_I(), "From: " + remoteMessage.getFrom());

        Notification.NotificationBuilder builder = new Notification.NotificationBuilder();

        // The notification block is optional in an FCM message; when it is absent, icon, title and
        // message keep whatever the builder defaults to.
        if (remoteMessage.getNotification() != null) {
            Log.d(App.Companion.getLOG_I(), "Message Notification Body: " + remoteMessage.getNotification().getBody());
            builder.setIconImage(remoteMessage.getNotification().getIcon());
            builder.setTitle(remoteMessage.getNotification().getTitle());
            builder.setMessage(remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getData().size() > 0) {

            Log.d(App.Companion.getLOG_I(), "Message data payload: " + remoteMessage.getData());


            // Every data-payload pair is copied as a string extra, so a payload entry type=follow
            // becomes bundle key "type" with value "follow".
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
                Log.i(App.Companion.getLOG_I(), "notification " + entry.getKey() + " - " + entry.getValue());
            }

            builder.setData(bundle);
        }

        Notification notification = builder.build();
        // All four fields must be non-null before the chain starts; an incomplete message is
        // logged and dropped, never written or shown.
        if (notification.id != null && notification.iconImage != null && notification.title != null && notification.message != null) {
            writeNotification(notification);
        }else{
            Log.wtf(App.Companion.getLOG_I(), "received a notification but it is incomplete");
        }

    }



    private void writeNotification(Notification notification) {
        NotificationWriter writer = new NotificationWriter(this);

        Bundle bundle = new Bundle();
        bundle.putParcelable(NotificationWriter.NOTIFICATION, notification);

        AppAsyncTask.Param param  = AppAsyncTask.Param.newInstance(WRITE_NOTIFICATION_REQUEST, bundle, this);

        writer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    private void sendNotification(Notification notification) {
        NotificationSender sender = new NotificationSender(this);

        Bundle bundle = new Bundle();
        bundle.putParcelable("notification", notification);

        AppAsyncTask.Param param  = AppAsyncTask.Param.newInstance(SEND_NOTIFICATION_REQUEST, bundle, this);

        sender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    /**
     * Final step: sends an implicit broadcast with action "onNotificationReceived" that carries
     * only the notification id, not the object itself.
     */
    private void broadcastNotification(Notification notification) {

        Log.i(App.Companion.getLOG_I(), "broadcastNotification");
        Intent intent = new Intent();
        intent.setAction("onNotificationReceived");
        intent.putExtra("notificationId", notification.id);
        sendBroadcast(intent);
    }

    /**
     * Chooses the next step by requestCode alone: a finished write leads to a send, and a finished
     * send leads to a broadcast.
     */
    @Override
    public void onPostTask(int requestCode, boolean status, Bundle bundle) {

        if(requestCode == WRITE_NOTIFICATION_REQUEST){
            Log.i(App.Companion.getLOG_I(), "done writing notification");
            sendNotification((Notification) bundle.getParcelable(NotificationWriter.NOTIFICATION));

        }

        if(requestCode== SEND_NOTIFICATION_REQUEST) {
            broadcastNotification((Notification) bundle.getParcelable(NotificationWriter.NOTIFICATION));
        }

    }
}
