/*
 * Background task that lists diary files and hands the result to a callback the caller supplies,
 * run on the main thread. The caller passes a WorkerData carrying a request code, a Bundle and a
 * Callback. doInBackground writes a taskStatus flag, the diary count and, when any diaries exist,
 * their paths into that same Bundle. onPostExecute turns the flag into the success argument.
 */
package cc.jalralix.trav.entry;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import cc.jalralix.trav.diary.Diary;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Worker
    extends AsyncTask<Worker.WorkerData, Void, Worker.WorkerData> {
  public static final String DIARY_COUNT = "diaryCount";
  public static final String DIARIES_PATH = "diariesPath";
  /**
   * Held weakly so the task does not keep a finished context alive; if the context has been
   * collected, the task reports failure.
   */
  private WeakReference<Context> contextRef;

  public Worker(Context context) {
    this.contextRef = new WeakReference<>(context);
  }

  @Override protected Worker.WorkerData doInBackground(Worker.WorkerData... params) {
    Context context = contextRef.get();
    // Status 0 means failure, so onPostExecute passes success as false and the Bundle gets no
    // count or paths.
    if (context == null) {
      params[0].data.putInt("taskStatus", 0);
      return params[0];
    }
    File[] diaryFiles = Diary.readDiaryFile(context);
    params[0].data.putInt("taskStatus", 1);
    params[0].data.putInt(DIARY_COUNT, diaryFiles.length);
    // With zero files the count is 0 and DIARIES_PATH is absent, so readers must handle a missing
    // array.
    if (diaryFiles.length > 0) {
      List<String> diariesPath = new ArrayList<>();
      for (File aDiaryFile : diaryFiles) {
        diariesPath.add(aDiaryFile.getPath());
      }
      params[0].data.putStringArray(DIARIES_PATH, diariesPath.toArray(new String[diariesPath.size()]));
    }
    return params[0];
  }

  @Override protected void onPostExecute(Worker.WorkerData workerData) {
    int taskStatus = workerData.data.getInt("taskStatus", 0);
    workerData.callback.onPostTask(workerData.requestCode, taskStatus != 0, workerData.data);
  }

  public static class WorkerData {
    public int requestCode;
    public Bundle data;
    public Callback callback;

    public static WorkerData newInstance(int requestCode, Bundle data, Callback callback) {
      WorkerData workerData = new WorkerData();
      workerData.requestCode = requestCode;
      workerData.data = data;
      workerData.callback = callback;
      return workerData;
    }
  }

  public interface Callback {
    void onPostTask(int requestCode, boolean success, Bundle data);
  }
}
