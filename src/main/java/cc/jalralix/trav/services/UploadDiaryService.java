/*
 * Runs the diary auto-upload as a scheduled job: onStartJob hands the job parameters to an
 * AutoUploader on the thread pool and returns true to mark the job as still running, and onStopJob
 * returns false so a stopped job is not rescheduled.
 */
package cc.jalralix.trav.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;

import cc.jalralix.trav.app.AutoUploader;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class UploadDiaryService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {

        AutoUploader uploader = new AutoUploader(this);
        uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
