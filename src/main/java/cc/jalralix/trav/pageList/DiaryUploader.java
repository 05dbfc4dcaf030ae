/*
 * Publishes one diary on a background thread through AutoUploader and then posts a notification
 * with the outcome. When auto upload is on, the run first switches it off. On Android M and later
 * it also cancels every scheduled job and polls once a second until the scheduler has none
 * pending, so a scheduled upload cannot run alongside this one. Afterwards it schedules the upload
 * job again and switches auto upload back on. The context is held weakly and must implement
 * Callback, which is asked to wait while jobs drain and is told the final result.
 */
package cc.jalralix.trav.pageList;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AutoUploader;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.settings.AppSettings;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;

import world.trav.App;
import world.trav.util.Log;

public class DiaryUploader extends AsyncTask<Diary, Void, AutoUploader.UploadStatus> {
    private WeakReference<Context> contextRef;
    private WeakReference<Diary> diaryRef;
    private WeakReference<Bundle> dataRef;
    private WeakReference<Callback> callbackRef;

    public DiaryUploader(Context context,
                         Diary diary,
                         Bundle data) {

        this.contextRef = new WeakReference<>(context);
        this.diaryRef = new WeakReference<>(diary);
        this.dataRef = new WeakReference<>(data);
    }


    @Override
    protected AutoUploader.UploadStatus doInBackground(Diary... params) {
        Context context = contextRef.get();

        // A cleared context ends the run at once with status 2 and a message, and no upload is
        // attempted.
        if (context == null) {
            Log.i(App.Companion.getLOG_I(), "Context is no longer exists");
            AutoUploader.UploadStatus us = new AutoUploader.UploadStatus();
            us.status = 2;
            us.message = "context is no longer exists";

            return us;
        }

        /*
        Temporarily pause auto upload so scheduled upload jobs don't run during the manual upload.
        */
        AppSettings appSettings = AppSettings.getInstance(context);
        // Auto upload is only paused if it was on, so a setting of off is left untouched and no
        // job is rescheduled.
        if (appSettings.getAutoUpload()) {
            appSettings.setAutoUpload(false);
            Log.i(App.Companion.getLOG_I(), "turning off autoupload");

            AutoUploader.UploadStatus us;

            // Below Android M the scheduler is not touched, and the upload starts as soon as the
            // setting is off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                JobScheduler scheduler = App.Companion.getJobScheduler(context);
                // cancelAll is followed by cancelling each still-pending job by id, and the loop
                // below then waits until getAllPendingJobs reports none.
                scheduler.cancelAll();
                for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
                    scheduler.cancel(jobInfo.getId());
                }

                DiaryUploader.Callback callback = ((DiaryUploader.Callback) context);

                // Each pass asks the callback to wait and then sleeps one second; an interrupt is
                // logged and the polling continues.
                while (scheduler.getAllPendingJobs().size() > 0) {

                    callback.waitForSchedulerToReady();

                    try {
                        Thread.sleep(1000);
                        Log.i(App.Companion.getLOG_I(), "trying to stop scheduler pending task");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }

            us = uploadDiary();

            // The job is rescheduled before the setting is restored, whatever the upload status
            // was.
            App.Companion.scheduleUploadDiaryJob(context);
            appSettings.setAutoUpload(true);
            Log.i(App.Companion.getLOG_I(), "turning on autoupload");

            return us;
        }


        return uploadDiary();
    }

    /**
     * Both weak references are read again, since either may be cleared after doInBackground's
     * check; a cleared one gives a failed status with a message instead of an upload.
     */
    private AutoUploader.UploadStatus uploadDiary() {
        Context context = contextRef.get();

        if (context == null) {
            Log.i(App.Companion.getLOG_I(), "Context is no longer exists");
            AutoUploader.UploadStatus us = new AutoUploader.UploadStatus();
            us.status = AutoUploader.UploadStatus.STATUS_FAILED;
            us.message = "context is no longer exists";

            return us;
        }

        Log.i(App.Companion.getLOG_SERVICE(), "running manual upload diary service...");
        Diary diary = diaryRef.get();
        if (diary == null) {
            Log.i(App.Companion.getLOG_I(), "diary is no longer exists");
            AutoUploader.UploadStatus us = new AutoUploader.UploadStatus();
            us.status = AutoUploader.UploadStatus.STATUS_FAILED;
            us.message = "diary is no longer exists";

            return us;
        }

        AutoUploader.UploadStatus uploadStatus = AutoUploader.execute(context, diary.getId());

        Log.i(App.Companion.getLOG_SERVICE(), "finish manual running upload diary service");
        return uploadStatus;
    }

    @Override
    public void onPostExecute(AutoUploader.UploadStatus uploadStatus) {
        boolean result;
        Context context = contextRef.get();

        if (context != null) {
            NotificationCompat.Builder builder = getBaseNotificationBuilder(context);

            builder.setContentTitle("Your journal is now published");

            // Only a complete-without-error status counts as success; any other status reports
            // failure to the callback.
            if (uploadStatus.status == AutoUploader.UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR) {
                builder.setContentText("All changes have been published");
                result = true;
            } else {
                result = false;
                builder.setContentTitle("Unable to publish journal");
                builder.setContentText("Changes cannot be published");
                // Each error map is keyed by error code and only its first key is used; since
                // every entry overwrites the title, text and big text, the last error in the list
                // decides what the notification shows.
                for (HashMap<Integer, String> error : uploadStatus.error) {
                    Set<Integer> errorCodes = error.keySet();
                    Integer[] codes = errorCodes.toArray(new Integer[errorCodes.size()]);

                    switch (codes[0]) {
                        case AutoUploader.UploadStatus.ERROR_DIARY_FILE_MISSING:
                            builder.setContentTitle("Unable to publish journal");
                            builder.setContentText("Some changes cannot be published");
                            builder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText("Some changes cannot be published due to missing diary file."));
                            break;
                        case AutoUploader.UploadStatus.ERROR_IMAGE_MISSING:
                            builder.setContentTitle("Unable to publish journal");
                            builder.setContentText("Some changes cannot be published");
                            builder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText("Some changes cannot be published due to missing images."));
                            break;
                        case AutoUploader.UploadStatus.ERROR_USERPROFILE_MISSING:
                            builder.setContentTitle("Unable to publish journal");
                            builder.setContentText("Some changes cannot be published");
                            builder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText("Some changes cannot be published due to missing user profile."));
                            break;
                        default:
                            builder.setContentTitle("Unable to publish journal");
                            builder.setContentText("Changes cannot be published");
                            builder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText("Changes cannot be published due to unknown reason."));
                            break;
                    }
                }
            }

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 0 is reused, so a later upload notification replaces an earlier one still
            // showing.
            mNotificationManager.notify(0, builder.build());

            DiaryUploader.Callback callback = ((DiaryUploader.Callback) context);
            // The callback receives null for the data bundle.
            callback.onPostUpload(result, null);
        } else {
            Log.wtf(App.Companion.getLOG_I(), "context && diary are no longer exist.");
        }
    }

    /**
     * Sets up the shared notification base: it cancels itself on tap, has high priority, and uses
     * a vibration pattern of five 1000 ms steps, starting with a wait. Callers set the title and
     * text.
     */
    public static NotificationCompat.Builder getBaseNotificationBuilder(Context context) {

        // setting a notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle("")
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_trav_logo2))
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.BLUE, 3000, 3000)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH);

        return builder;
    }

    /**
     * Implemented by the context that starts the upload; waitForSchedulerToReady is called on the
     * background thread during each polling pass, and onPostUpload on the main thread.
     */
    public interface Callback {
        public void onPostUpload(boolean result, Bundle data);

        public void waitForSchedulerToReady();
    }
}
