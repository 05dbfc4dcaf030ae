/*
 * Loads a page file in the background like PageReader, but reports to the Context itself, which
 * must implement Callback, and tags the result with a request code and a caller-supplied Bundle so
 * one host can tell several reads apart. readPage can also be called directly without a task, and
 * returns null when the file is missing or cannot be read or parsed.
 */
package cc.jalralix.trav.page;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cc.jalralix.trav.diary.DiaryFile;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;

import world.trav.App;
import world.trav.util.Log;

public class PageReader2 extends AsyncTask<Void, Void, Page> {
    /**
     * The strong requestCode field keeps this boxed Integer reachable, so the weak reference is
     * not cleared while the task exists.
     */
    private WeakReference<Integer> requestCodeRef;
    private final Integer requestCode;
    private WeakReference<Context> contextRef;
    private WeakReference<Page> pRef;
    /**
     * Passed back untouched in onPostReadPage so the caller can carry its own context through the
     * read.
     */
    private final Bundle data;

    public PageReader2(int requestCode, Context context, Page p, Bundle data) {
        this.requestCode = requestCode;
        this.requestCodeRef = new WeakReference<>(this.requestCode);
        this.contextRef = new WeakReference<>(context);
        this.pRef = new WeakReference<>(p);
        this.data = data;
    }

    @Override
    protected void onPreExecute() {
        Page p = pRef.get();
        // The cast throws ClassCastException if the context does not implement Callback.
        Callback callback = (contextRef.get() != null)? (Callback) contextRef.get(): null ;
        if ((p == null) || (callback == null))
            return;
        Log.i(App.Companion.getLOG_I(), "Loading page." + p.getId() + ".json");
        callback.onPreReadPage();
    }

    @Override
    protected Page doInBackground(Void... voids) {
        Page p = pRef.get();
        Context context = contextRef.get();

        if ((p == null) || (context == null)) {
            Log.i(App.Companion.getLOG_I(), "page variables do not exist anymore");
            return null;
        }

        return readPage(context, p.getDiaryId(), p.getId());
    }

    @Nullable
    public static Page readPage(Context context, String diaryId, String pageId) {
        // Same layout as PageReader: the external files dir, then "diary", then the diary file
        // name without ".json", holding the page file.
        String diaryFileName = DiaryFile.buildDiaryFileName(diaryId).replace(".json", "");
        try {
            File directory = new File(context.getExternalFilesDir(null) + File.separator + "diary", diaryFileName);
            File file = new File(directory, DiaryFile.buildPageFileName(String.valueOf(pageId)));

            if (!file.exists()) {
                Log.i(App.Companion.getLOG_I(), "no file (" + file.getAbsolutePath() + ") to load");
                return null;
            }

            Gson gson = PageGson.getInstance();
            try (FileReader reader = new FileReader(file.getAbsoluteFile())) {
                Page p = gson.fromJson(reader, Page.class);
                Log.i(App.Companion.getLOG_I(), "done reading page file at " + file.getAbsolutePath());
                reader.close();
                return p;
            }

        } catch (IOException e1) {
            Log.i(App.Companion.getLOG_I(), "error reading page " + e1.getLocalizedMessage());
        } catch (JsonParseException e2) {
            Log.i(App.Companion.getLOG_I(), "error reading page " + e2.getLocalizedMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Page page) {
        Log.i(App.Companion.getLOG_I(), "done loading page. Result=" + (page==null? "null": page.toString()));
        // When the callback is gone the result is dropped and only logged.
        Callback callback = (contextRef.get() != null)? (Callback) contextRef.get(): null ;
        Integer requestCode = requestCodeRef.get();
        if ((callback != null) && (requestCode != null)) {
            callback.onPostReadPage(requestCode, page, data);
        } else {
            StringBuilder sb = new StringBuilder();
            if (callback == null) sb.append("listener is null. ");
            if (requestCode == null) sb.append("request code is null. ");
            Log.wtf(App.Companion.getLOG_I(), "failed to trigger callback. " + sb.toString());
        }
    }

    public interface Callback {
        void onPreReadPage();
        void onPostReadPage(int requestCode, Page page, Bundle data);
    }
}
