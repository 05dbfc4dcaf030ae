/*
 * Reads every diary file in a background task, keeps the diaries that belong to the current user
 * and hands them back through the caller's callback. doInBackground lists the name-sorted diary
 * files, reverses them when asked, parses each with loadDiary and stores the kept diaries in the
 * request's data bundle under DIARIES, together with a taskStatus flag. onPostExecute runs on the
 * UI thread and turns that flag into the success argument of param.callback.onPostTask, along with
 * the request code and the bundle. The context is held through a weak reference, so a pending task
 * does not keep a finished activity alive.
 */
package cc.jalralix.trav.diary;

import android.content.Context;
import android.os.AsyncTask;

import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.page.ImageItem;
import cc.jalralix.trav.page.Item;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.page.PageGson;
import cc.jalralix.trav.pageList.DiaryGson;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.util.Util;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads all the diaries from file, and place it in param
 * It works on one list of diaries at a time.
 */

public class DiariesReader extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {

    /**
     * Bundle key under which doInBackground stores the resulting ArrayList of diaries.
     */
    public static String DIARIES = "diaries";

    private WeakReference<Context> contextRef;

    public DiariesReader(Context context) {
        super();
        contextRef = new WeakReference<>(context);
    }

    /**
     * Loads the diary from file.
     * @param context app context
     * @param diaryFile diary file
     */
    public static Diary loadDiary(Context context, File diaryFile)
            throws FileNotFoundException {
        Diary diary;
        Gson gson = DiaryGson.getInstance();
        FileReader jsonReader = new FileReader(diaryFile.getAbsoluteFile());
        try {
            diary = gson.fromJson(jsonReader, Diary.class);
        } finally {
            try {
                jsonReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Keeps the "diary." prefix: diary.180305140709.json gives diary.180305140709, which is
        // the folder holding that diary's page files.
        String diaryId = diaryFile.getName().replace(".json", "");
        Set<String> dates = new HashSet<>();
        int locationCount = 0;
        int photoCount = 0;
        if (diary != null && diary.getPages() != null) {
            // Page contents come from each page's own file; a missing file, or one that parses to
            // null, is skipped and adds nothing to the counts.
            for (Page pageView : diary.getPages()) {
                File folder = new File(context.getExternalFilesDir(null)
                        + File.separator + "diary", diaryId);
                File pageFile = new File(folder, DiaryFile.buildPageFileName(String.valueOf(pageView.getId())));
                if (!pageFile.exists()) {
                    continue;
                }
                Gson pageGson = PageGson.getInstance();
                jsonReader = new FileReader(pageFile.getAbsoluteFile());
                Page page;
                try {
                    page = pageGson.fromJson(jsonReader, Page.class);
                } finally {
                    try {
                        jsonReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (page == null) {
                    continue;
                }
                // dateCount is the number of distinct formatted creation dates: pages whose dates
                // format to strings A, A and B give 2.
                if (page.getCreationDate() != null) {
                    dates.add(Util.getPrettyDate(Date.getNormal(page.getCreationDate())));
                }
                if (page.getLocation() != null) {
                    locationCount++;
                }
                // Each photo sub item adds one to photoCount, and one more to locationCount if it
                // has a location, on top of the one counted for each page that has a location. The
                // first photo uri found becomes the cover if none was set.
                for (Item item : page.getItemsView()) {
                    if (item instanceof ImageItem) {
                        for (ImageItem.SubItem sub: ((ImageItem) item).subItem) {
                            photoCount++;
                            if (sub.location != null) {
                                locationCount++;
                            }
                            if (diary.getCoverUri() == null) {
                                diary.setCoverUri(sub.uri);
                            }
                        }
                    }
                    if (item.id == null) {
                        item.id = Util.getCompatDate(new Date());
                    }
                }
            }
            diary.setDateCount(dates.size());
            diary.setLocationCount(locationCount);
            diary.setPhotoCount(photoCount);
        }
        return diary;
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... param) {
        // If the context has been collected, the task returns at once with taskStatus 0, which
        // onPostExecute reports as a failure.
        Context context = contextRef.get();
        if (context == null) {
            param[0].data.putInt("taskStatus", 0);
            return param[0];
        }
        ArrayList<Diary> diaries = new ArrayList<>();
        File[] filesArray = Diary.readDiaryFile(context);
        // Arrays.asList wraps the array without copying, so reversing the list reorders the array
        // in place. Because the files arrive sorted by name, "reverse" gives reverse name order,
        // which is newest first for ids made by Diary.newDiaryId.
        List<File> files = Arrays.asList(filesArray);
        boolean sortLateestFirst = param[0].data.getBoolean("reverse", false);
        if (sortLateestFirst) {
            Collections.reverse(files);
        }
        // Ownership filter: a diary with no userId is always kept, and one with a userId is kept
        // only when it equals the current profile id. With no current id, only diaries without a
        // userId remain.
        String userId = UserProfile.getInstance(context).getId();
        for (File file: files) {
            try {
                Diary diary = DiariesReader.loadDiary(context, file);
                if (diary.getUserId() == null) {
                    diaries.add(diary);
                } else if (userId != null) {
                    if (diary.getUserId().equals(userId)) {
                        diaries.add(diary);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        param[0].data.putParcelableArrayList(DIARIES, diaries);
        // Status 1 marks success, because onPostExecute passes status != 0 as the success flag.
        param[0].data.putInt("taskStatus", 1);
        return param[0];
    }

    @Override
    protected void onPostExecute(AppAsyncTask.Param param) {
        int status = param.data.getInt("taskStatus", 0);
        param.callback.onPostTask(
                param.requestCode,
                status != 0,
                param.data);
    }
}
