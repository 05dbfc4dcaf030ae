package cc.jalralix.trav.page;

import cc.jalralix.trav.diary.DiaryFile;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import world.trav.App;

/**
 * Records each page change it is told of (a Bundle from Page) as a change file
 * change.DIARY/page.PAGE/TIME.json holding the changed fields, which the uploader merges and sends.
 */
public class ChangeObserver implements Observer {
    private final Callback callback;

    public ChangeObserver(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void update(Observable observable, Object arg) {
        Bundle bundle = (Bundle) arg;
        try {
            File file = DiaryFile.getPageChangeFile(App.Companion.getInstance(), bundle.diaryId, bundle.id);
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
            Map<String, Object> change = new HashMap<>();
            // A change in the same millisecond lands in the same file, so the earlier one is kept.
            if (file.exists()) {
                try (FileReader reader = new FileReader(file)) {
                    Map<String, Object> earlier = PageGson.getInstance().fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
                    if (earlier != null) change.putAll(earlier);
                }
            }
            change.putAll(bundle.data);
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(PageGson.getInstance().toJson(change));
            }
            callback.onResult(true, null);
        } catch (IOException | RuntimeException e) {
            callback.onResult(false, e.getMessage());
        }
    }

    public interface Callback {
        void onResult(boolean success, String reason);
    }

    /**
     * What changed on one page: field name (scope) to new value.
     */
    public static class Bundle {
        public final String diaryId;
        public final String id;
        public final Map<String, Object> data = new HashMap<>();

        public Bundle(String diaryId, String id) {
            this.diaryId = diaryId;
            this.id = id;
        }

        public void addData(String scope, Object data) {
            this.data.put(scope, data);
        }
    }
}
