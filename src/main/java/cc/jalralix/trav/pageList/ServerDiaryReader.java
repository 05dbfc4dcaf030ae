/*
 * Reads the server copy of a diary from its local JSON file on a background thread and hands the
 * parsed WebDiary to the Callback on the main thread. The result is null when the file is missing
 * or cannot be parsed. Along with the result it passes a Bundle: the one given to setData if it is
 * still reachable, otherwise the one from setData2, which starts as an empty Bundle. Context and
 * callback are held strongly until the task ends.
 */
package cc.jalralix.trav.pageList;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import cc.jalralix.trav.diary.DiaryFile;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;

import world.trav.App;
import world.trav.util.Log;

public class ServerDiaryReader extends AsyncTask<Void, Void, WebDiary> {
    private Context context;
    /**
     * Weak, so if this bundle is collected before the read ends, defaultData is passed instead.
     */
    private WeakReference<Bundle> dataRef;
    private Callback callback;
    private String diaryId;
    private Bundle defaultData = new Bundle();

    public ServerDiaryReader(Context context, String diaryId, Callback callback) {
        this.context = context;
        this.diaryId = diaryId;
        this.callback = callback;
    }

    public void setData(Bundle data) {
        this.dataRef = new WeakReference<>(data);
    }

    public void setData2(Bundle data) { this.defaultData = data; }

    public Bundle getData2() { return defaultData; }

    public interface Callback {
        void onPostRead(WebDiary webDiary, Bundle data);
    }

    @Override
    protected WebDiary doInBackground(Void... voids) {
        File file = DiaryFile.getWebDiaryFile(context, diaryId);

        if (!file.exists()) {
            Log.wtf(App.Companion.getLOG_I(), "server diary file doesn't exist " + file.getPath());
            return null;
        }

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            Gson gson = new Gson();
            WebDiary webDiary = gson.fromJson(fileReader, WebDiary.class);
            fileReader.close();
            return webDiary;
        } catch (Exception ex) {
            Log.wtf(App.Companion.getLOG_I(), "reading server web diary exception..." + ex.getMessage());
        } finally {
            // On the parse-error path this is the only close.
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception ignored) {
                }
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(WebDiary webDiary) {
        Bundle b;
        if ((this.dataRef != null) && (this.dataRef.get() != null)) {
            b = dataRef.get();
        } else {
            b = this.defaultData;
        }

        // Called even when webDiary is null, so receivers must handle a failed read.
        callback.onPostRead(webDiary, b);
    }
}
