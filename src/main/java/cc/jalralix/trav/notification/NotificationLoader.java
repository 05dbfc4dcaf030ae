/*
 * Reads stored notifications off the UI thread and reports them through the request's callback.
 * doInBackground reads every file in the notification folder, optionally keeps just the one
 * matching NOTIFICATION_ID, and writes the list and a taskStatus flag into the request's own
 * bundle. onPostExecute turns that flag into the success argument. The context is held weakly, so
 * a context that is gone produces a failed result.
 */
package cc.jalralix.trav.notification;

import android.content.Context;
import android.os.AsyncTask;

import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NotificationLoader extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {

    public static String NOTIFICATIONS = "notification";

    private WeakReference<Context> contextRef;
    public NotificationLoader(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {
        Context context = contextRef.get();
        if (context == null) {
            // context is not available
            params[0].data.putInt("taskStatus", 0);

            return params[0];
        }

        ArrayList<Notification> notifications = readNotifications(context);
        // check if there have filtering
        if (params[0].data.get(Notification.NOTIFICATION_ID) != null){
            String notificationId = params[0].data.getString(Notification.NOTIFICATION_ID);
            ArrayList<Notification> filteredData = new ArrayList<>();
            // The first file with a matching id wins, and the search stops there.
            for (Notification notification : notifications){
                if (notification.id.equals(notificationId)){
                    filteredData.add(notification);
                    break;
                }
            }

            // no list is handed back when the notification was not found
            if (!filteredData.isEmpty()) {
                params[0].data.putParcelableArrayList(NOTIFICATIONS, filteredData);
            }
        } else {
            params[0].data.putParcelableArrayList(NOTIFICATIONS, notifications);
        }

        // Set to 1 even when the filter found nothing; the caller detects that case by the missing
        // list.
        params[0].data.putInt("taskStatus", 1);

        return params[0];
    }

    public static ArrayList<Notification> readNotifications(Context context) {
        File notificationFolder = NotificationFile.getNotificationFolder(context);
        if (!notificationFolder.exists()){
            notificationFolder.mkdirs();
        }

        // listFiles gives no guaranteed order, so reversing it yields an order that still depends
        // on the file system.
        List<File> notificationFiles = Arrays.asList(notificationFolder.listFiles());
        Collections.reverse(notificationFiles);
        ArrayList<Notification> notifications = new ArrayList<>();
        for (File file : notificationFiles) {
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file.getAbsoluteFile());
                // A file that cannot be read or parsed is logged and skipped, so the remaining
                // files are still loaded.
                Notification notification = NotificationGson.getInstance().fromJson(fileReader, Notification.class);
                // The shown date is the file's last-modified time formatted by Util, replacing any
                // date from the JSON.
                notification.date = Util.getDateWithLocale(file.lastModified());
                notifications.add(notification);
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                try{
                    if (fileReader != null)fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return notifications;
    }

    @Override
    protected void onPostExecute(AppAsyncTask.Param param) {
        // A missing flag defaults to 0 and so also counts as failure.
        int taskStatus = param.data.getInt("taskStatus", 0);
        boolean success = taskStatus != 0;
        param.callback.onPostTask(param.requestCode, success, param.data);
    }
}
