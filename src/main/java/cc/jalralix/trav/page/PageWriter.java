/*
 * Saves one Page as JSON to app-specific external storage, either on a background thread through
 * execute() or directly through the static writePage. The task holds the context, page and
 * listener only weakly, so a screen closed before the write runs is not kept alive, and a
 * collected page or context makes the write report false. Each page file sits in a folder under
 * diary named after the diary file, which is the layout DiaryReader reads back. The listener, if
 * still reachable, gets the boolean result on the main thread.
 */
package cc.jalralix.trav.page;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import cc.jalralix.trav.diary.DiaryFile;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

import world.trav.App;
import world.trav.util.Log;

public class PageWriter extends AsyncTask<Void, Void, Boolean> {
  private final WeakReference<Context> contextRef;
  private final WeakReference<Page> pageRef;
  private final WeakReference<Callback> listenerRef;

  public PageWriter(Context context, Page page, Callback listener) {
    this.contextRef = new WeakReference<>(context);
    this.pageRef = new WeakReference<>(page);
    this.listenerRef = new WeakReference<>(listener);
  }

  @Override
  protected Boolean doInBackground(Void... voids) {
    Page page = pageRef.get();
    Context context = contextRef.get();

    // Either reference may have been cleared by garbage collection while the task waited, and then
    // nothing is written.
    if (page == null || context == null) {
      Log.i(App.Companion.getLOG_I(), "save page: variables no longer exist ");
      return false;
    } else {
      return PageWriter.writePage(page, context);
    }
  }

  @NonNull
  public static Boolean writePage(Page page, Context context) {
    // When the diary file name ends in .json that suffix is dropped, so the page folder shares the
    // diary file's base name.
    String diaryFileId = DiaryFile.buildDiaryFileName(page.getDiaryId()).replace(".json", "");

    try {
      File file = new File(context.getExternalFilesDir(null)
          + File.separator + "diary", diaryFileId);
      if (!file.exists()) {
        file.mkdir();
      }
      file = new File(file, DiaryFile.buildPageFileName(String.valueOf(page.getId())));

      Gson gson = PageGson.getInstance();
      String str = gson.toJson(page);
      // FileWriter is opened without append mode, so any earlier content of the page file is
      // replaced.
      FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
      BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
      try {
        bufferedWriter.write(str);
      } finally {
        bufferedWriter.close();
        fileWriter.close();
      }

      Log.i(App.Companion.getLOG_I(), "done writing page file at " + file.getAbsolutePath());
      return true;

    } catch (IOException e) {
      Log.i(App.Companion.getLOG_I(), "error saving page " + e.getLocalizedMessage());
      return false;
    }
  }

  @Override
  protected void onPostExecute(Boolean isDone) {
    Callback contextListener = listenerRef.get();
    if (contextListener != null) {
      contextListener.onPostWrite(isDone);
    }
  }

  public interface Callback {
    void onPostWrite(Boolean isDone);
  }
}
