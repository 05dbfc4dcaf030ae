/*
 * Persists the edited pages of one diary on a background thread and reports the outcome through
 * the request's callback. doInBackground takes the diary and the page list from the Param bundle.
 * For each page it writes the page, caches its images and writes a JSON change file. It then adds
 * the pages to the diary, reorders them with sortPages by keys built from their creation dates,
 * and writes the diary. The result is a "taskStatus" int put in the same bundle, which
 * onPostExecute turns into a success flag.
 */
package cc.jalralix.trav.entry;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;

import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.app.ImageCacher;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.page.Item;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.page.PageGson;
import cc.jalralix.trav.page.PageReader2;
import cc.jalralix.trav.page.PageWriter;
import cc.jalralix.trav.pageList.DiaryWriter;
import cc.jalralix.trav.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import world.trav.App;
import world.trav.util.Log;

/**
 * Saves an entry (updates pages)
 */
public class EntrySaveTask extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {

    public static final String DIARY = "diary";
    public static final String PAGES = "pages";
    /**
     * Held weakly so the task does not keep the context alive; once the context is collected, the
     * task ends with status 0.
     */
    private WeakReference<Context> contextRef;
    private PageWriter pageWriter;


    public EntrySaveTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {

        Context context = contextRef.get();
        if (context == null) {
            params[0].data.putInt("taskStatus", 0);
            return params[0];
        }

        Diary diary = params[0].data.getParcelable(DIARY);
        // Without a diary nothing is written, but status 1 is still set below, so the callback
        // reports success.
        if (diary != null) {

            ArrayList parcelablePages = params[0].data.getParcelableArrayList(PAGES);
            ArrayList<Page> parsedPages = new ArrayList<>();
            if (parcelablePages != null) {

                for (Object parcelablePage : parcelablePages) {
                    Page page = (Page) parcelablePage;

                    PageWriter.writePage(page, context);

                    // Each sub-image of every image item gets a cache entry under the page's diary
                    // id.
                    for (Item item : page.getItemsView()) {
                        if (item instanceof cc.jalralix.trav.page.ImageItem) {
                            for (cc.jalralix.trav.page.ImageItem.SubItem subItem : ((cc.jalralix.trav.page.ImageItem) item).subItem) {
                                ImageCacher.createCache(context, page.getDiaryId(), subItem.uri);
                            }
                        }
                    }

                    //write a copy of page while also retaining original page for processing
                    File saveDir = DiaryFile.getPageChangeFolder(context, page.getDiaryId(), page.getId());
                    if (!saveDir.exists()) {
                        saveDir.mkdirs();
                    }
                    // If the change folder still does not exist, the page is skipped: it was
                    // already written above, but it gets no change file and is not added to the
                    // diary.
                    if (!saveDir.isDirectory()) {
                        Log.wtf(App.Companion.getLOG_I(), "failed to create " + saveDir.getPath());
                        continue;
                    }
                    File saveFile = DiaryFile.getPageChangeFile(context, page.getDiaryId(), page.getId());
                    String content = PageGson.getInstance().toJson(page);
                    try (FileWriter fw = new FileWriter(saveFile.getAbsoluteFile());
                         BufferedWriter bw = new BufferedWriter(fw)) {
                        bw.write(content);
                        bw.close();
                        fw.close();
                        Log.i(App.Companion.getLOG_I(), "done writing change file at " + saveFile.getPath());
                    } catch (IOException e) {
                        // A failed change-file write is only logged; the page is still added to
                        // the diary.
                        Log.wtf(App.Companion.getLOG_I(), "error saving change file" + e.getLocalizedMessage());
                    }

                    parsedPages.add(page);
                }
            }

            // Pages are added in input order; sortPages then reorders the whole diary by its date
            // keys.
            diary.addPages(parsedPages);

            sortPages(context, diary);

            DiaryWriter.writeDiary(context, diary, false, 1);
        }

        params[0].data.putInt("taskStatus", 1);
        return params[0];
    }

    /**
     * Correct the order of pages in a diary
     */
    public static void sortPages(Context context, Diary diary) {
        //get keys
        List<String> pageIds = new ArrayList<>();
        // key1 and key2 hold the same date-time + "_" + page id keys. key1 stays in diary order,
        // aligned with pageIds, so each sorted key can be mapped back to its page. Example: key1
        // [kA, kB], where kB sorts first as a string, gives key2 [kB, kA]; indexOf returns 1 and
        // then 0, so B is re-added before A. The id suffix breaks ties between equal times.
        List<String> key1 = new ArrayList<>();
        List<String> key2 = new ArrayList<>();
        HashMap<String, Page> pageDb = new HashMap<>(); //page db
        for (Page page : diary.getPages()) {

            pageIds.add(page.getId());

            if (page.getCreationDate() != null) {
                key1.add(Util.getStandardDateTime(page.getCreationDate()) + "_" + page.getId());
                key2.add(Util.getStandardDateTime(page.getCreationDate()) + "_" + page.getId());
            } else {
                // A page without a creation date in memory is read back from storage; if that copy
                // has none either, the page gets no key.
                Page infoPage = PageReader2.readPage(context, diary.getId(), page.getId());
                if (infoPage != null && infoPage.getCreationDate() != null) {
                    key1.add(Util.getStandardDateTime(infoPage.getCreationDate()) + "_" + page.getId());
                    key2.add(Util.getStandardDateTime(infoPage.getCreationDate()) + "_" + page.getId());
                }
            }

            pageDb.put(page.getId(), page);
        }
        // A single page without a key leaves the diary order unchanged, because the two sizes then
        // differ.
        if (key2.size() == pageIds.size()) { //all pages has time info
            //sort to get ordered pages key
            Collections.sort(key2);

            //re-order pages
            if (key2.size() > 0) {
                diary.removeAllPages();
                for (String sortedKey : key2) {
                    diary.addPage(pageDb.get(pageIds.get(key1.indexOf(sortedKey))));
                }
            }
        }
    }

    @Override
    protected void onPostExecute(AppAsyncTask.Param params) {

        int taskStatus = params.data.getInt("taskStatus", 0);
        boolean success = (taskStatus != 0);
        params.callback.onPostTask(params.requestCode, success, params.data);

    }

}
