/*
 * Loads every diary JSON file from the app's external "diary" folder on a background thread and
 * fills in summary counts for each diary. loadInBackground gets the name-sorted file list from
 * Diary.readDiaryFile and passes each file to loadDiary. loadDiary parses the diary, then opens
 * each listed page's own file to tally dates, locations and photos and to pick a cover image. The
 * constructor marks the content as changed so that the first onStartLoading triggers a load, and
 * onStopLoading cancels a load that is running.
 */
package cc.jalralix.trav.diary;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.page.ImageItem;
import cc.jalralix.trav.page.Item;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.page.PageGson;
import cc.jalralix.trav.pageList.DiaryGson;
import cc.jalralix.trav.util.Util;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public class DiariesLoader extends AsyncTaskLoader<List<Diary>> {

    private Context context;

    public DiariesLoader(Context context) {
        super(context);
        this.context = context;
        // Flags the content as changed from the start; without this, takeContentChanged in
        // onStartLoading would return false and the first start would never load.
        onContentChanged();
    }

    /**
     * Starts an asynchronous load of the diary data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately. Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // takeContentChanged also clears the flag, so a later start reuses the result already
        // delivered instead of loading again.
        if (takeContentChanged()) {
            forceLoad();
        }
    }

    /**
     * Loads the diary from file
     * @param context app context
     * @param diaryFile diary file
     */
    public static Diary loadDiary(Context context, File diaryFile)
            throws FileNotFoundException {
        Diary diary;
        Gson gson = DiaryGson.getInstance();
        // The FileNotFoundException thrown here is the one this method declares; the reader is
        // closed in finally even when parsing throws.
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
        // The id keeps the "diary." prefix: a file named diary.180305140709.json gives
        // diary.180305140709, which is also the name of the folder that holds its page files.
        String diaryId = diaryFile.getName().replace(".json", "");
        Set<String> dates = new HashSet<>();
        int locationCount = 0;
        int photoCount = 0;
        if (diary != null && diary.getPages() != null) {
            // Only the page ids are taken from the diary file, and each page's content comes from
            // its own file; a page whose file is missing or parses to null is skipped.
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
                // Counts distinct formatted creation dates, so three pages whose dates format to
                // two different strings give a dateCount of 2.
                if (page.getCreationDate() != null) {
                    dates.add(Util.getPrettyDate(Date.getNormal(page.getCreationDate())));
                }
                if (page.getLocation() != null) {
                    locationCount++;
                }
                // Example: a page with a location and two photos, one of them geotagged, adds 2 to
                // locationCount and 2 to photoCount. The first photo met in page order becomes the
                // cover unless the diary file already set one.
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
                }
            }
            diary.setDateCount(dates.size());
            diary.setLocationCount(locationCount);
            diary.setPhotoCount(photoCount);
        }
        return diary;
    }

    @Override
    public List<Diary> loadInBackground() {
        List<Diary> diaries = new ArrayList<>();
        File[] files = Diary.readDiaryFile(context);
        // A file that fails to read or parse is logged and skipped, so one bad file does not stop
        // the rest; a null result from loadDiary is added as it is.
        for (File file: files) {
            try {
                Diary diary = DiariesLoader.loadDiary(context, file);
                diaries.add(diary);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return diaries;
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
