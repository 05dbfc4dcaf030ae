/*
 * Loads one diary file from the app's external "diary" folder on an AsyncTask background thread
 * and passes the resulting Diary, or null, to a Callback along with a request code. doInBackground
 * builds the file name through DiaryFile, checks that the file exists and hands parsing to
 * DiariesLoader. onPostExecute then reports the result on the UI thread.
 */
package cc.jalralix.trav.diary;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import world.trav.App;
import world.trav.util.Log;

@Deprecated
public class DiaryReader extends AsyncTask<Void, Void, Diary> {

  public interface Callback {
    void onPreRead();
    void onPostRead(int requestCode, Diary diary);
  }

  private String diaryId;
  private Callback callback;
  /**
   * Held weakly so a pending read does not keep the context alive; once it is collected,
   * doInBackground returns null without touching the disk.
   */
  private WeakReference<Context> contextRef;
  /**
   * Stays 0 when the three-argument constructor is used, so callers cannot tell those reads apart
   * by code.
   */
  private int requestCode = 0;

  @Deprecated
  public DiaryReader(Context context, String diaryId, Callback callback) {
    this.contextRef = new WeakReference<>(context);
    this.diaryId = diaryId;
    this.callback = callback;
  }

  public DiaryReader(Context context, String diaryId, Callback callback, int requestCode) {
    this(context, diaryId, callback);
    this.requestCode = requestCode;
  }

  @Override
  protected Diary doInBackground(Void... voids) {
    Context context = contextRef.get();
    if (context != null && diaryId != null) {
      String fileName = DiaryFile.buildDiaryFileName(diaryId);
      // The path is the external files dir plus "/diary", with the built file name as the child.
      File f = new File(context.getExternalFilesDir(null) + File.separator + "diary", fileName);
      if (!f.exists()) {
        Log.i(App.Companion.getLOG_I(), "No file (" + f.getPath() + ") to load");
        return null;
      }
      try {
        // A FileNotFoundException is only printed, and control falls through to return null.
        return DiariesLoader.loadDiary(context, f);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  @Override
  protected void onPostExecute(Diary diary) {
    Log.i(App.Companion.getLOG_I(), "done loading diary. Result=" + (diary == null ? "null" : diary.toString()));
    // Without a callback the result is only logged and then lost.
    if (callback != null) {
      callback.onPostRead(requestCode, diary);
    } else {
      Log.wtf(App.Companion.getLOG_I(), "listener is null");
    }
  }
}
