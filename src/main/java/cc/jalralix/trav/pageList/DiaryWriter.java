/*
 * Saves a Diary as JSON on a background thread, or, when it is marked for removal, writes a
 * removed-diary file and then deletes the diary's folder and file. The task holds the context,
 * diary and listener through weak references, and returns false without writing if the context or
 * diary has been collected before it runs. writeDiary does the file work and can also be called
 * directly. For some request codes it writes a second copy into a change folder. onPostExecute
 * then reports the result to the listener unless the request code is 0.
 */
package cc.jalralix.trav.pageList;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.page.Page;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import world.trav.App;
import world.trav.activity.compose.view.ComposeJournalAct;
import world.trav.util.Log;

public class DiaryWriter extends AsyncTask<Void, Void, Boolean> {
    private final WeakReference<Context> contextRef;
    private final WeakReference<Diary> diaryRef;
    private final WeakReference<Callback> listenerRef;
    private int requestCode;
    private WeakReference<Integer> requestCodeRef;
    /**
     * When true, writeDiary removes the diary instead of saving it; doInBackground reads it, so it
     * must be set before execute().
     */
    private boolean removeSelf;

    /**
     * Request code that, along with the remove-page and edit-cover codes of ComposeJournalAct,
     * makes writeDiary also write the change file.
     */
    public static final int WRITE_CHANGE_FILE = 1;

    public DiaryWriter(@NonNull Context context,
                       @NonNull Diary diary,
                       int requestCode) {
        this.contextRef = new WeakReference<>(context);
        this.diaryRef = new WeakReference<>(diary);
        // The context itself must implement Callback, otherwise this cast throws
        // ClassCastException at construction.
        this.listenerRef = new WeakReference<>((Callback) context);
        this.requestCode = requestCode;
    }

    public DiaryWriter(@NonNull Context context,
                       @NonNull Diary diary,
                       int requestCode,
                       Callback listener) {
        this.contextRef = new WeakReference<>(context);
        this.diaryRef = new WeakReference<>(diary);
        this.requestCode = requestCode;
        // A null listener is allowed; onPostExecute then skips the callback.
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setRemoveSelf(boolean b) {
        this.removeSelf = b;
    }

    public interface Callback {
        void onPostWrite(int requestCode, Boolean done, Bundle data);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Context context = contextRef.get();
        Diary diary = diaryRef.get();
        // A collected reference turns into a false result, which still reaches the listener if it
        // is alive.
        if ((context == null) || (diary == null)) {
            Log.i(App.Companion.getLOG_I(), "save diary: variables no longer exist");
            return false;
        }

        return writeDiary(context, diary, this.removeSelf, this.requestCode);
    }

    @NonNull
    public static Boolean writeDiary(@NonNull Context context, @NonNull Diary diary, boolean removeSelf, int requestCode) {
        try {
            File diaryFolder = DiaryFile.getDiaryFolder(context, diary.getId());
            File diaryFile = DiaryFile.getDiaryFile(context, diary.getId());

            if (removeSelf) {
                // This changes the caller's Diary object itself, so the removed status stays on it
                // after the call.
                diary.setStatus("removed");
                String serialized = new Gson().toJson(diary);

                String removedDiaryFileName = DiaryFile.buildRemovedDiaryFileName(diary.getId());
                // The removed copy is named by buildRemovedDiaryFileName and placed in the
                // directory that holds the diary file.
                File removedDiaryFile = new File(diaryFile.getParent(), removedDiaryFileName);
                FileWriter fileWriter = new FileWriter(removedDiaryFile);
                BufferedWriter writer = new BufferedWriter(fileWriter);
                try {
                    writer.write(serialized);
                } finally {
                    writer.close();
                    fileWriter.close();
                }

                // Deletion only runs after the removed copy was written, so an IOException above
                // leaves the folder and file in place.
                if (diaryFolder.exists()) {
                    DiaryFile.deleteDirectories(diaryFolder);
                }
                if (diaryFile.exists()) {
                    diaryFile.delete();
                }

                return true;

            } else {

                // delete files in the diary folder that no longer belong to a page
                if (diaryFolder.exists()) {
                    // Names in the folder minus the names built from the diary's pages leaves the
                    // orphans. For example, a folder with A and B and pages that build only A
                    // deletes B.
                    File[] fileObjects = diaryFolder.listFiles();

                    List<String> files = new ArrayList<String>();
                    for (File fileObj : fileObjects)
                        files.add(fileObj.getName());

                    List<String> pageFileNames = new ArrayList<String>();
                    for (Page p : diary.getPages())
                        pageFileNames.add(DiaryFile.buildPageFileName(p.getId()));

                    files.removeAll(pageFileNames);

                    // now delete the files not in the page list

                    for (String s : files) {
                        File pageFile = new File(diaryFolder, s);
                        if (pageFile.exists()) {
                            Log.i(App.Companion.getLOG_I(), "delete file " + pageFile.getPath());
                            pageFile.delete();
                        }
                    }
                }

                // now write the file.

                String serialized = DiaryGson.getInstance().toJson(diary);

                // FileWriter truncates the existing diary file before writing.
                FileWriter fileWriter = new FileWriter(diaryFile.getAbsoluteFile());
                BufferedWriter writer = new BufferedWriter(fileWriter);
                try {
                    writer.write(serialized);
                } finally {
                    writer.close();
                    fileWriter.close();
                }

                Log.i(App.Companion.getLOG_I(), "done writing diary file at " + diaryFile.getAbsolutePath());

                // -1 skips the change file. For example, requestCode 1 writes both files, while
                // any code not listed writes only the diary file.
                if (requestCode != -1) {
                    if ((requestCode == WRITE_CHANGE_FILE) || (requestCode == ComposeJournalAct.Companion.getREMOVE_PAGE_REQUEST()) || (requestCode == ComposeJournalAct.Companion.getEDIT_DIARY_COVER_REQUEST())) {
                        File changeFolder = DiaryFile.getDiaryChangeFolder(context, diary.getId());
                        // The mkdirs result is not checked; if the folder is still missing, the
                        // FileWriter below throws and the method returns false although the diary
                        // file is already saved.
                        if (!changeFolder.exists()) changeFolder.mkdirs();

                        File changeFile = DiaryFile.getDiaryChangeFile(context, diary.getId());
                        fileWriter = new FileWriter(changeFile);
                        writer = new BufferedWriter(fileWriter);

                        try {
                            writer.write(serialized);
                        } finally {
                            writer.close();
                            fileWriter.close();
                        }

                        Log.i(App.Companion.getLOG_I(), "done writing diary change file at " + changeFile.getAbsolutePath());
                    }
                }


                return true;
            }
        } catch (IOException e) {
            Log.wtf(App.Companion.getLOG_I(), "error saving diary " + e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        Callback listener = listenerRef.get();
        if (listener != null) {
            // A request code of 0 means no callback. The data bundle passed is always null.
            if (this.requestCode != 0) {
                listener.onPostWrite(this.requestCode, done, null);
            }
        }
    }
}
