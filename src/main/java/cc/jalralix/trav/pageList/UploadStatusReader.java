/*
 * Counts a diary's pending change files off the main thread and returns the result through the
 * callback carried in the first Param. The diary id comes from that Param's bundle under
 * "diaryId". The count is written back into the same bundle as CHANGE_COUNT, together with a
 * "taskStatus" flag of 1; only params[0] is used.
 */
package cc.jalralix.trav.pageList;

import android.content.Context;
import android.os.AsyncTask;

import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.diary.DiaryFile;

import java.io.File;
import java.lang.ref.WeakReference;

public class UploadStatusReader extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {
    public static final String CHANGE_COUNT = "changeCount";

    private WeakReference<Context> contextRef;

    public UploadStatusReader(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {
        Context context = contextRef.get();
        if (context == null) {
            // Status 0 becomes done == false in onPostExecute, and the bundle then has no
            // CHANGE_COUNT.
            params[0].data.putInt("taskStatus", 0);
            return params[0];
        }

        File changeFolder = DiaryFile.getDiaryChangeFolder(context,
                params[0].data.getString("diaryId"));
        int changeCount = calculateChange(changeFolder);
        params[0].data.putInt(CHANGE_COUNT, changeCount);
        params[0].data.putInt("taskStatus", 1);
        return params[0];
    }

    /**
     * Walks subfolders recursively and counts files whose names end in ".json". For example, a
     * folder holding a.json, notes.txt and sub/b.json gives 2, and a missing folder gives 0.
     */
    protected int calculateChange(File changeFolder) {
        int count = 0;
        if (changeFolder.exists()) {
            File[] files = changeFolder.listFiles();

            for (File f : files) {
                if (f.isDirectory()) {
                    count += calculateChange(f);
                } else {
                    if (f.getName().endsWith(".json")) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @Override
    protected void onPostExecute(AppAsyncTask.Param param) {
        // A missing status also reads as 0 and is reported as failure.
        int ts = param.data.getInt("taskStatus", 0);
        param.callback.onPostTask(param.requestCode, (ts != 0), param.data);
    }
}
