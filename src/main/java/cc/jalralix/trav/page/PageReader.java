/*
 * Loads one page's JSON file on a background thread and reports the result to a listener.
 * onPreExecute notifies the listener on the UI thread, doInBackground builds the file path from
 * the page's diary id and page id and parses it with the shared PageGson, and onPostExecute hands
 * the new Page, or null on any failure, to the listener. Context, page and listener are held
 * weakly so a pending task does not keep them alive; once one is collected the related step is
 * skipped.
 */
package cc.jalralix.trav.page;

import android.content.Context;
import android.os.AsyncTask;

import cc.jalralix.trav.diary.DiaryFile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;

import com.google.gson.JsonParseException;

import world.trav.App;
import world.trav.util.Log;

@Deprecated
public class PageReader extends AsyncTask<Void, Void, Page> {
    private WeakReference<Context> contextRef;
    private WeakReference<Page> pRef;
    private WeakReference<EventListener> listenerRef;

    public PageReader() { }

    public PageReader(Context context, Page p, EventListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.pRef = new WeakReference<>(p);
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected void onPreExecute() {
        Page p = pRef.get();
        EventListener listener = listenerRef.get();
        if ((p == null) || (listener == null))
            return;
        Log.i(App.Companion.getLOG_I(), "Loading page." + p.getId() + ".json");
        listener.onPreReadPage();
    }

    @Override
    protected Page doInBackground(Void... voids) {
        Page p = pRef.get();
        Context context = contextRef.get();

        if ((p == null) || (context == null)) {
            Log.i(App.Companion.getLOG_I(), "page variables do not exist anymore");
            return null;
        }

        // The directory is the external files dir, then "diary", then the diary file name with
        // ".json" removed; the page file sits inside it.
        String diaryFileName = DiaryFile.buildDiaryFileName(p.getDiaryId()).replace(".json", "");
        try {
            File directory = new File(context.getExternalFilesDir(null) + File.separator + "diary", diaryFileName);
            File file = new File(directory, DiaryFile.buildPageFileName(String.valueOf(p.getId())));

            if (!file.exists()) {
                Log.i(App.Companion.getLOG_I(), "no file (" + file.getAbsolutePath() + ") to load");
                return null;
            }

            try (FileReader reader = new FileReader(file.getAbsoluteFile())) {
                // Returns a freshly parsed Page; the Page passed in only supplies the ids and is
                // not updated.
                p = PageGson.getInstance().fromJson(reader, Page.class);
                Log.i(App.Companion.getLOG_I(), "done reading page file at " + file.getAbsolutePath());
                return p;
            }
        } catch (IOException | JsonParseException e1) {
            Log.i(App.Companion.getLOG_I(), "error reading page " + e1.getLocalizedMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Page page) {
        Log.i(App.Companion.getLOG_I(), "done loading page. Result=" + (page==null? "null": page.toString()));
        EventListener listener = listenerRef.get();
        if (listener != null)
            listener.onPostReadPage(page);
    }

    public interface EventListener {
        void onPreReadPage();
        void onPostReadPage(Page page);
    }
}
