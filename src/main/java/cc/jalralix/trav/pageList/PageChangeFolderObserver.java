/*
 * Watches one folder and tells a Callback, tagged with a list position, when files are created or
 * deleted there. A create event always reports the folder as not empty. A delete event lists the
 * folder again and reports it empty when no ".json" names remain. setCallback must be called
 * before events arrive, because onEvent uses it without a null check.
 */
package cc.jalralix.trav.pageList;

import android.os.FileObserver;

import java.io.File;
import java.io.FilenameFilter;

public class PageChangeFolderObserver extends FileObserver {
    private Callback callback;
    private PageInfo pageInfo;
    private final String folderPath;

    public PageChangeFolderObserver(PageInfo pageInfo, String path) {
        super(path);
        this.pageInfo = pageInfo;
        this.folderPath = path;
    }

    public static class PageInfo {
        /**
         * Read at each event, so changing it redirects later reports to the new position.
         */
        int position;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void pageChangeFolderOnFileCreate(int position, boolean isEmpty);
        void pageChangeFolderOnFileDelete(int position, boolean isEmpty);
    }

    @Override
    public void onEvent(int event, String path) {

        // Compared by equality, so only events whose value is exactly CREATE or DELETE are
        // reported.
        if (event == FileObserver.CREATE) {
            callback.pageChangeFolderOnFileCreate(pageInfo.position, false);
        }

        if (event == FileObserver.DELETE) {
            File dir = new File(folderPath);

            String[] entriesInFolder = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".json");
                }
            });

            // list() gives null when the folder is missing or unreadable, and that counts as
            // empty.
            boolean isEmpty = (entriesInFolder == null) || (entriesInFolder.length == 0);

            callback.pageChangeFolderOnFileDelete(pageInfo.position, isEmpty);

        }
    }
}
