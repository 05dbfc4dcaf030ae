/*
 * Background task that takes the Notification from the first param's bundle, posts it, and reports
 * back through that param's callback on the main thread. The outcome is stored in the same bundle
 * as taskStatus. It is 0 unless notify was reached, so a cleared context or a missing notification
 * reports failure.
 */
package cc.jalralix.trav.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.pageList.DiaryUploader;

import java.lang.ref.WeakReference;

import world.trav.activity.InitializerAct;

/**
 * Shows the notification given under "notification" in the status bar (a tap opens the app) and
 * hands it back under NotificationWriter.NOTIFICATION.
 */
public class NotificationSender extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {

    /**
     * The channel the notification is posted on. It is created before posting on Android O and
     * later.
     */
    private static final String CHANNEL_ID = "notification";

    /**
     * Weak so the task does not hold the context alive; if it has been cleared, nothing is posted.
     */
    private final WeakReference<Context> contextRef;

    public NotificationSender(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {
        Context context = contextRef.get();
        Notification notification = params[0].data.getParcelable(NotificationWriter.NOTIFICATION);
        // Set to failure first, so every early return reports false.
        params[0].data.putInt("taskStatus", 0);
        if (context == null || notification == null) {
            return params[0];
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, InitializerAct.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent for the same InitializerAct intent.
        NotificationCompat.Builder builder = DiaryUploader.getBaseNotificationBuilder(context)
                .setChannelId(CHANNEL_ID)
                .setContentTitle(notification.title)
                .setContentText(notification.message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The id's hash is the notification id, so posting a Notification with the same id
        // replaces the earlier status-bar entry.
        manager.notify(notification.id.hashCode(), builder.build());
        params[0].data.putInt("taskStatus", 1);
        return params[0];
    }

    @Override
    protected void onPostExecute(AppAsyncTask.Param param) {
        // Success means taskStatus is non-zero; the same bundle, which still holds the
        // notification, is passed back.
        param.callback.onPostTask(param.requestCode, param.data.getInt("taskStatus", 0) != 0, param.data);
    }
}
