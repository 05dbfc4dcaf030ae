/*
 * Builds the names and locations of the files and folders that store diaries on the app's external
 * storage, and lists, sorts and deletes them. Inside the "diary" folder, each diary has a
 * diary.<id>.json file and a diary.<id> folder of page.<pageId>.json files. Changes go to
 * change.<id>/page.<pageId> folders of time-named files, and web and removed copies use their own
 * prefixes. Every name builder fills a fixed pattern by string replacement, so ids are inserted
 * exactly as given.
 */
package cc.jalralix.trav.diary;

import android.content.Context;
import android.os.Environment;

import cc.jalralix.trav.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * a class that defines all the file related static methods
 * and useful constants for working with all the diary files
 */
public class DiaryFile {
    public static final String DIARY_FOLDER = "diary";

    public static final String DIARY_FILE_PREFIX = "diary";

    public static final String REMOVED_DIARY_FILE_PREFIX = "removed";

    public static final String PAGE_PREFIX = "page";

    public static final String DIARY_CHANGE_FOLDER = "change";

    public static final String PAGE_CHANGE_FOLDER = "page";

    private static final String WEB_DIARY_FILE_NAME_PATTERN = "web.diary.DIARY_ID.json";

    private static final String DIARY_FILE_NAME_PATTERN = "diary.DIARY_ID.json";

    public static final String PAGE_NAME_PATTERN = "page.PAGE_ID.json";

    private static final String REMOVED_DIARY_FILE_NAME_PATTERN = "removed.diary.DIARY_ID.json";

    /**
     * Example: pageId "12" gives page.12.json.
     */
    public static String buildPageFileName(String pageId) {
        return PAGE_NAME_PATTERN.replace("PAGE_ID", pageId);
    }

    public static String buildDiaryFileName(String diaryId) {
        return DIARY_FILE_NAME_PATTERN.replace("DIARY_ID", diaryId);
    }

    /**
     * Example: diaryId "180305140709" gives diary.180305140709.zip.
     */
    public static String buildDiaryZipName(String diaryId) {
        return DIARY_FILE_NAME_PATTERN
                .replace("DIARY_ID", diaryId)
                .replace(".json", ".zip");
    }

    public static String buildWebDiaryFile(String diaryId) {
        return WEB_DIARY_FILE_NAME_PATTERN.replace("DIARY_ID", diaryId);
    }

    /**
     * Reverses buildDiaryZipName: diary.180305140709.zip gives 180305140709. Every occurrence of
     * ".zip" and "diary." is removed, not only the prefix and suffix, and null input gives null.
     */
    public static String getIdFromDiaryZipFile(String diaryFileName) {
        if (diaryFileName != null) {
            return diaryFileName
                    .replace(".zip", "")
                    .replace("diary.", "");
        }
        return null;
    }

    public static String buildRemovedDiaryFileName(String diaryId) {
        return REMOVED_DIARY_FILE_NAME_PATTERN.replace("DIARY_ID", diaryId);
    }

    public static File getAppDefaultFolder(Context context) {
        // getExternalFilesDir can return null when shared storage is unavailable, and every path
        // built from this folder depends on it.
        return context.getExternalFilesDir(null);
    }

    public static File getDiaryFolder(Context context) {
        return new File(getAppDefaultFolder(context), DIARY_FOLDER);
    }

    public static File getDiaryFile(Context context, String diaryId) {
        return new File(getDiaryFolder(context), buildDiaryFileName(diaryId));
    }

    /**
     * This is the same folder the loaders build by hand from the file name, for example
     * diary/diary.180305140709.
     */
    public static File getDiaryFolder(Context context, String diaryId) {
        return new File(getDiaryFolder(context), DIARY_FOLDER + '.' + diaryId);
    }

    public static File getDiaryChangeFolder(Context context, String diaryId) {
        return new File(getDiaryFolder(context), DIARY_CHANGE_FOLDER + '.' + diaryId);
    }

    public static File getPageChangeFolder(Context context, String diaryId, String pageId) {
        return new File(getDiaryChangeFolder(context, diaryId), PAGE_CHANGE_FOLDER + '.' + pageId);
    }

    public static File getPageChangeFile(Context context, String diaryId, String pageId) {
        // Gives a new path named from the current time on each call; neither the file nor its
        // folders are created here.
        String fileName = Util.getCompatMiliDate(new Date()) + ".json";
        File folder = getPageChangeFolder(context, diaryId, pageId);
        return new File(folder, fileName);
    }

    public static File getDiaryChangeFile(Context context, String diaryId) {
        String fileName = Util.getCompatMiliDate(new Date()) + ".json";
        File folder = getDiaryChangeFolder(context, diaryId);
        return new File(folder, fileName);
    }

    public static File getWebDiaryFile(Context context, String diaryId) {
        String webDiaryFileName = buildWebDiaryFile(diaryId);
        return new File(getDiaryFolder(context), webDiaryFileName);
    }

    public static String getDiaryIdFromDiaryFile(File diaryFile) {
        // Example: diary.180305140709.json gives 180305140709.
        return diaryFile.getName().replace("diary.", "").replace(".json", "");
    }

    public static File[] listPageChangeFiles(Context context, String diaryId, String pageId) {
        File folder = getPageChangeFolder(context, diaryId, pageId);
        // listFiles returns null when the folder does not exist or cannot be read, and that null
        // is passed on to the caller.
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });
        if (files != null) {
            sortFile(files);
        }
        return files;
    }

    public static File[] listRemovedDiaryFiles(Context context) {
        File[] files = getDiaryFolder(context).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(REMOVED_DIARY_FILE_PREFIX)
                        && name.endsWith(".json");
            }
        });
        if (files != null) {
            sortFile(files);
        }
        return files;
    }

    /**
     * Deletes depth first, children before their parent, because a directory can only be deleted
     * once it is empty. The first failed delete throws, and the remaining entries stay in place.
     */
    public static void deleteDirectories(File file) throws FileNotFoundException {
        if (file.isDirectory()) {
            for (File child: file.listFiles()) {
                deleteDirectories(child);
            }
        }
        if (!file.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + file);
        }
    }

    /**
     * Sorts in place by plain string order of the names, compared character by character, so
     * "10.json" comes before "9.json".
     */
    public static void sortFile(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    /**
     * Warning: this method does no guarantee file delete
     * @param diary the diary to delete
     * @return does it delete or not
     */
    public static boolean delete(Context context, Diary diary) {
        // Looks in the external diary folder used by getDiaryFile().
        File dir = getDiaryFolder(context);
        // Removes only the diary's JSON file; its page folder and change folder are left as they
        // are. The result is false when the file is absent or could not be deleted.
        File file = new File(dir, DiaryFile.buildDiaryFileName(diary.getId()));
        return file.delete();
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Readable also covers media mounted read-only, where writing is not possible.
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
