/*
 * Background task that saves the Notification from the first param's bundle as JSON using
 * NotificationGson, which turns its data Bundle into an object of strings. It reports through the
 * param's callback on the main thread. taskStatus starts at 0 and becomes 1 only after the JSON is
 * written.
 */
package cc.jalralix.trav.notification;

import android.content.Context;
import android.os.AsyncTask;

import cc.jalralix.trav.app.AppAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

import world.trav.App;
import world.trav.util.Log;

/**
 * Writes the notification under NOTIFICATION into the notification folder as "<id>.json", where
 * NotificationLoader reads it, and hands the same bundle back.
 */
public class NotificationWriter extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {

    /**
     * Bundle key of the Notification; NotificationSender reads the same key.
     */
    public static final String NOTIFICATION = "notification";

    private final WeakReference<Context> contextRef;

    public NotificationWriter(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {
        Context context = contextRef.get();
        Notification notification = params[0].data.getParcelable(NOTIFICATION);
        params[0].data.putInt("taskStatus", 0);
        if (context == null || notification == null) {
            return params[0];
        }
        File folder = NotificationFile.getNotificationFolder(context);
        // If the folder cannot be made, opening the FileWriter below throws and the task reports
        // failure.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // FileWriter truncates, so writing a notification whose id is already saved overwrites its
        // file.
        try (FileWriter writer = new FileWriter(new File(folder, notification.id + ".json"))) {
            NotificationGson.getInstance().toJson(notification, writer);
            params[0].data.putInt("taskStatus", 1);
        } catch (IOException e) {
            // A write failure is only logged, which leaves taskStatus at 0 for the callback.
            Log.e(App.Companion.getLOG_I(), "unable to write notification " + notification.id, e);
        }
        return params[0];
    }

    @Override
    protected void onPostExecute(AppAsyncTask.Param param) {
        param.callback.onPostTask(param.requestCode, param.data.getInt("taskStatus", 0) != 0, param.data);
    }
}
