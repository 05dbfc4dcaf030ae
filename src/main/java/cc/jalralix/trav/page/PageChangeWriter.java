/*
 * Writes a Page as JSON into its diary's page-change file off the main thread and reports success
 * to a callback. The context, page and callback are held only weakly, so the task does not keep
 * them alive; if the page or context is gone when it runs, nothing is written and the result is
 * false. writePage can also be called directly to write synchronously.
 */
package cc.jalralix.trav.page;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import cc.jalralix.trav.diary.DiaryFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

import world.trav.App;
import world.trav.util.Log;

public class PageChangeWriter extends AsyncTask<Void, Void, Boolean> {

    private final WeakReference<Context> contextRef;
    private final WeakReference<Page> pageRef;
    private final WeakReference<Callback> callbackRef;

    public PageChangeWriter(Context context, Page page, Callback callback) {
        contextRef = new WeakReference<>(context);
        pageRef = new WeakReference<>(page);
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Page page = pageRef.get();
        Context context = contextRef.get();

        if (page != null && context != null) {
            return writePage(page, context);
        } else Log.i(App.Companion.getLOG_I(), "save page change: variables no longer exist ");


        return false;

    }

    @NonNull
    public static Boolean writePage(Page page, Context context) {
        // if no diary folder or pagechange folder, make one

        String diaryWithoutExtenstion = DiaryFile.buildDiaryFileName(page.getDiaryId()).replace(".json", "");

        try {
            File contextDir = new File(context.getExternalFilesDir(null)  + File.separator + "diary", diaryWithoutExtenstion);
            if (!contextDir.exists()) contextDir.mkdir();

            File file_pageChangeFolder = DiaryFile.getPageChangeFolder(context, page.getDiaryId(), page.getId());

            if (!file_pageChangeFolder.exists()) {
                file_pageChangeFolder.mkdirs();
            }


            File file = DiaryFile.getPageChangeFile(context, page.getDiaryId(), page.getId());

            String pageJson = PageGson.getInstance().toJson(page);

            // FileWriter truncates, so each write replaces the earlier change file for this page.
            FileWriter fw = new FileWriter(file.getAbsoluteFile());

            BufferedWriter bw = new BufferedWriter(fw);
            // Closing the BufferedWriter flushes it and closes fw; the finally still closes fw
            // when write throws.
            try {
                bw.write(pageJson);

                bw.close();
            } finally {
                fw.close();
            }

            Log.i(App.Companion.getLOG_I(), "done writing page change file at " + file.getAbsolutePath());


        } catch (IOException e) {
            Log.wtf(App.Companion.getLOG_I(), "error saving page change " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }


    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Runs on the main thread, and the callback is skipped if it has been collected.
        Callback callback = callbackRef.get();
        if (callback != null) {
            callback.onPostWrite(aBoolean);
        }
    }


    public interface Callback {

        void onPostWrite(Boolean isSuccess);

    }
}
