/*
 * Keeps per-diary copies of image files in a cache folder under the diary folder, and swaps an
 * image's Uri for its cached copy when one exists. createCache writes the copy through
 * AutoUploader.createUploadImageFile, and fromCache looks it up. Both locate a copy by cache
 * folder plus source file name only. Worker runs createCache off the main thread for a single
 * path, an array of paths, or both, read from a Bundle.
 */
package cc.jalralix.trav.app;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.util.Util;

import java.io.File;
import java.io.IOException;

import world.trav.App;
import world.trav.util.Log;

public class ImageCacher {
    /**
     * DIARY_ID is replaced by the diary id, so diary "d7" caches into a folder named "cache.d7".
     */
    public static final String CACHE_FOLDER_PATTERN = "cache.DIARY_ID";

    private Context context;
    private static ImageCacher imageCacher;

    private ImageCacher(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance, so every later call reuses the context supplied
     * the first time.
     */
    public static ImageCacher getInstance(Context context) {
        if (imageCacher == null) {
            imageCacher = new ImageCacher(context);
        }
        return imageCacher;
    }

    public void createCache(String diaryId, Uri file) {
        createCache(context, diaryId, file);
    }

    public Uri fromCache(String diaryId, Uri file) {
        return fromCache(context, diaryId, file);
    }

    public static void createCache(Context context, String diaryId, Uri file) {
        File dcd = getDiaryCacheFolder(context, diaryId);
        Log.i(App.Companion.getLOG_I(), "diary cache directory " + dcd.getPath());

        // mkdirs creates the cache folder together with any missing parent folders.
        if (!dcd.exists()) {
            dcd.mkdirs();
        }

        // A missing source file is only logged; the method continues, and the copy attempt below
        // decides the outcome.
        if (!(new File(file.getPath()).exists())) {
            Log.wtf(App.Companion.getLOG_I(), "image file to cache does not exists");
        }

        // Presence is judged by file name alone, so a different image with the same name in the
        // same diary counts as already cached.
        if ((new File(dcd, (new File(file.getPath())).getName())).exists()) {
            Log.i(App.Companion.getLOG_I(), "cache of " + file.getPath() + " already exists");
            return;  // file already exists in cache
        }

        // An IOException is logged and swallowed, which leaves no cache entry, so fromCache keeps
        // returning the original Uri.
        try {
            AutoUploader.createUploadImageFile(context, dcd, new File(file.getPath()));
        } catch (IOException e) {
            Log.wtf(App.Companion.getLOG_I(), "failed to create cache of " + file.getPath());
        }
    }

    @NonNull
    public static File getDiaryCacheFolder(Context context, String diaryId) {
        return new File(DiaryFile.getDiaryFolder(context), CACHE_FOLDER_PATTERN.replace("DIARY_ID", diaryId));
    }
    public static Uri fromCache(Context context, String diaryId, Uri file) {
        if (file == null) {
            return null;
        }
        File f = new File(file.getPath());
        File cacheFile = new File(getDiaryCacheFolder(context, diaryId), f.getName());
        Log.i(App.Companion.getLOG_I(), "cache file name: " + cacheFile.getPath());

        // Falls back to the given Uri when no cached copy exists. For example, /x/a.jpg for diary
        // d7 becomes cache.d7/a.jpg only if that file is on disk.
        return cacheFile.exists() ? Util.Uri.getUri(cacheFile.getPath()) : file;
    }

    public static class Worker extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {
        private Context context;

        public Worker(Context context) {
            this.context = context;
        }

        @Override
        protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... param) {
            // Expects DIARY_ID and at least one of PATH or PATHS in param[0].data. When both are
            // present, the single path is cached first, then each entry of PATHS. The task's
            // result is always null.
            String did = param[0].data.getString(DataKey.DIARY_ID);
            String path = param[0].data.getString(DataKey.PATH);
            String[] paths = param[0].data.getStringArray(DataKey.PATHS);

            if (did == null) {
                Log.wtf(App.Companion.getLOG_I(), "Diary Id is not supplied");
                return null;
            }

            if ((path == null) && (paths == null)) {
                Log.wtf(App.Companion.getLOG_I(), "image path is not supplied");
                return null;
            }

            if (path != null) {
                ImageCacher.createCache(context, did, Util.Uri.getUri(path));
            }

            if (paths != null) {
                for (String p : paths) {
                    ImageCacher.createCache(context, did, Util.Uri.getUri(p));
                }
            }
            return null;
        }

        public interface Callback {
        }
    }
}
