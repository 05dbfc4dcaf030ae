/*
 * Loads a diary on a background thread by first parsing the diary index file with DiaryGson. Each
 * bare page entry is then replaced with the full page read from that page's own file through
 * PageGson, and each page is marked uploaded or pending by whether local change files exist.
 * Progress is reported through Callback: the one passed in or, when none is given, the context
 * itself, which must then implement Callback. onPreRead fires before the work and onPostRead after
 * it, with the request code and the diary, or with null when the file is absent or unreadable or a
 * page file is empty.
 */
package cc.jalralix.trav.pageList;

import android.content.Context;
import android.os.AsyncTask;

import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.page.ImageItem;
import cc.jalralix.trav.page.Item;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.page.PageGson;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import world.trav.App;
import world.trav.util.Log;

public class DiaryReader extends AsyncTask<Void, Void, Diary> {
  private String diaryId;
  private WeakReference<Context> contextRef;
  private Callback callback;
  /**
   * -1 means no request code; when the context is the listener, onPostRead is then skipped.
   */
  private int requestCode = -1;

  public DiaryReader(int requestCode,
                     Context context,
                     String diaryId,
                     Callback callback) {

    this.requestCode = requestCode;
    this.contextRef = new WeakReference<>(context);
    this.diaryId = diaryId;
    this.callback = callback;
  }

  /**
   * With this constructor, callback stays null, so the context is cast to Callback in onPreExecute
   * and onPostExecute.
   */
  @Deprecated
  public DiaryReader(Context context, String diaryId, int requestCode) {
    this.contextRef = new WeakReference<>(context);
    this.diaryId = diaryId;
    this.requestCode = requestCode;
  }

  @Override
  protected void onPreExecute() {
    Context context = contextRef.get();
    if (context == null) {
      Log.i(App.Companion.getLOG_I(), "Failed to trigger onPreRead. Context is null");
      return;
    }

    if (callback != null) {
      callback.onPreRead();
    } else {
      ((Callback) context).onPreRead();
    }
  }

  @Override
  protected Diary doInBackground(Void... params) {
    Context context = contextRef.get();

    if (context == null || diaryId == null) {
      Log.i(App.Companion.getLOG_I(), "read diary: variables no longer exist");
      return null;

    } else {

      String baseDiaryFileName = DiaryFile.buildDiaryFileName(diaryId);

      Gson gson;

      try {
        File file = new File(context.getExternalFilesDir(null)
                + File.separator + "diary", baseDiaryFileName);
        // A missing diary file yields null rather than an empty diary.
        if (!file.exists()) {
          Log.i(App.Companion.getLOG_I(), "no file (" + file.toString() + ") to load");
          return null;
        }
        // read from file
        gson = DiaryGson.getInstance();

        FileReader diaryFileReader = new FileReader(file.getAbsoluteFile());
        Diary diary;
        try {
          // The reader is closed in finally so it is released even if parsing throws; a
          // JsonParseException still reaches the outer catch.
          diary = gson.fromJson(diaryFileReader, Diary.class);
        } finally {
          try {
            diaryFileReader.close();
          } catch (IOException ex) {
            Log.wtf(App.Companion.getLOG_I(), "failed to close diaryFileReader");
          }
        }

        Log.i(App.Companion.getLOG_I(), "done reading diary file at " + file.getAbsolutePath());
        // read from files page JSON
        if (diary != null) {
          List<Page> pages = new ArrayList<>();
          int pageIndex = 0;
          for (Page page : diary.getPages()) {
            // This is a one-based count used for placeholder names, so the first page without a
            // file is named Page 1.
            pageIndex++;

            /* init pages */
            String pageDirName = file.getName()
                    .replace(".json", "");
            // The page folder is the diary file name without .json, the same folder that
            // PageWriter writes into.
            File pageDirFile = new File(context.getExternalFilesDir(null)
                    + File.separator + "diary", pageDirName);
            File pageFile = new File(pageDirFile,
                    DiaryFile.buildPageFileName(String.valueOf(page.getId())));

            // A page listed in the diary but with no file of its own is kept as a placeholder
            // pending upload rather than dropped.
            if (!pageFile.exists()) {
              Log.i(App.Companion.getLOG_I(), "no file (" + pageFile.getAbsolutePath() + ") to load");

              page.setDiaryId(this.diaryId);
              page.setName("Page " + String.valueOf(pageIndex));
              page.setStatus(Page.STATUS_PENDING_UPLOAD);

              pages.add(page);
              continue;
            }

            gson = PageGson.getInstance();

            FileReader pageFileReader = new FileReader(pageFile.getAbsoluteFile());
            Page loadedPage;
            try {
              loadedPage = gson.fromJson(pageFileReader, Page.class);
            } finally {
              try {
                pageFileReader.close();
              } catch (IOException ex) {
                Log.wtf(App.Companion.getLOG_I(), "failed to close pageReader");
              }
            }
            // One empty page file makes the whole read return null, discarding pages already
            // loaded.
            if (loadedPage == null) {
              Log.i(App.Companion.getLOG_I(), "empty page file " + pageFile.getAbsolutePath());
              return null;
            }
            File[] pageChangeFiles =
                    DiaryFile.listPageChangeFiles(context, diaryId, page.getId());

            // Status comes from the change files on disk, overwriting whatever status the page
            // file stored.
            if ((pageChangeFiles == null) || (pageChangeFiles.length == 0)) {
              // no local change
              loadedPage.setStatus(Page.STATUS_UPLOADED);
            } else {
              loadedPage.setStatus(Page.STATUS_PENDING_UPLOAD);
            }

            // Once an earlier page has set the cover, later pages skip this scan.
            if (diary.getCoverUri() == null) {
              // use the first image with a uri as the cover
              FirstLoop:
              for (Item item : loadedPage.getItemsView()) {
                if (item instanceof ImageItem) {
                  for (ImageItem.SubItem imageSubItem : ((ImageItem) item).subItem) {
                    if (imageSubItem.uri != null) {
                      diary.setCoverUri(imageSubItem.uri);
                      break FirstLoop;
                    }
                  }
                }
              }
            }

            pages.add(loadedPage);
          }

          // The bare entries from the index are swapped for the loaded or placeholder pages,
          // keeping their order.
          diary.removeAllPages();
          diary.addPages(pages);
        }

        return diary;

      } catch (FileNotFoundException ex) {
        // Close errors are already logged inside, so opening a file and parsing are the failures
        // that land here, and both end in null.
        Log.i(App.Companion.getLOG_I(), "no reading diary " + ex.getLocalizedMessage());
      } catch (JsonParseException ex) {
        Log.i(App.Companion.getLOG_I(), "failed to parse diary " + ex.getLocalizedMessage());
      }

      return null;
    }
  }

  @Override
  protected void onPostExecute(Diary result) {
    Log.i(App.Companion.getLOG_I(), "done loading diary. Result="
            + (result == null ? "null" : result.toString()));

    // A passed callback gets the result even when requestCode is -1 and even if the context is
    // gone.
    if (callback != null) {
      callback.onPostRead(this.requestCode, result);
      return;
    }

    Context context = contextRef.get();
    if (context == null) {
      Log.i(App.Companion.getLOG_I(), "Failed to trigger onPostRead. Context is null");
      return;
    }

    Callback contextListener = ((Callback) context);
    if (requestCode != -1)
      contextListener.onPostRead(requestCode, result);
  }

  public interface Callback {
    public void onPreRead();

    public void onPostRead(int requestCode, Diary diary);
  }
}
