/*
 * Loads a diary's JSON file from the app's external "diary" folder, then loads each listed page
 * from its own file in a folder named after the diary file. Each page is marked uploaded or
 * pending by whether change files exist for it. A diary with no cover takes the first image URI
 * found. Results reach the caller through the callback, but only FileNotFoundException is caught,
 * so parse errors and other exceptions propagate without any callback call.
 */
package world.trav.repo.journal

import android.content.Context
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.diary.DiaryFile
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.page.Page
import cc.jalralix.trav.page.PageGson
import cc.jalralix.trav.pageList.DiaryGson
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import world.trav.App
import world.trav.util.Log

object JournalReader {
    interface Callback {
        fun onSucess(journal: Diary)
        fun onError(error: String)
    }

    fun read(id: String, context: Context, callback: Callback) {
        val diaryFileName = DiaryFile.buildDiaryFileName(id)
        try {
            val diaryFolderPath = context.getExternalFilesDir(null).toString() +
                    File.separator + "diary"
            val diaryFile = File(diaryFolderPath, diaryFileName)
            // A missing file is reported through onError rather than thrown.
            if (!diaryFile.exists()) {
                Log.i("no file (" + diaryFile.toString() + ") to load")
                callback.onError("Journal not exist")
                return
            }
            val diaryFileReader = FileReader(diaryFile.absoluteFile)
            // Closing in finally releases the reader even when Gson throws. A failed close is only
            // logged, and the parsed diary is still used.
            val diary = try {
                DiaryGson.getInstance()
                    .fromJson(diaryFileReader, Diary::class.java)
            } finally {
                try {
                    diaryFileReader.close()
                } catch (e: IOException) {
                    Log.wtf("failed to close diaryFileReader")
                }
            }
            // Gson returns null for empty input, so an empty file arrives here instead of
            // throwing.
            if (diary == null) {
                Log.i("empty diary file (" + diaryFile.toString() + ")")
                callback.onError("Journal is empty")
                return
            }

            Log.i(App.LOG_I, "done reading diary file at " + diaryFile.absolutePath)

            val pageList = ArrayList<Page>()
            for (diaryPage in diary.pages) {
                // The folder name is the diary file name with every ".json" removed. For example,
                // a file x.json gives a folder x in the same "diary" folder.
                val pageFolderName = diaryFile.name.replace(".json", "")
                val pageFolderPath = context.getExternalFilesDir(null).toString() +
                        File.separator + "diary"

                val pageFolder = File(pageFolderPath, pageFolderName)
                val pageFile = File(pageFolder,
                        DiaryFile.buildPageFileName(diaryPage.id.toString()))

                // Missing or empty page files are skipped, so the loaded diary can hold fewer
                // pages than its file lists.
                if (!pageFile.exists()) {
                    Log.wtf("no file (" + pageFile.absolutePath + ") to load, ignoring page")
                    continue
                }

                val pageFileReader = FileReader(pageFile.absoluteFile)
                val page = try {
                    PageGson.getInstance()
                        .fromJson(pageFileReader, Page::class.java)
                } finally {
                    try {
                        pageFileReader.close()
                    } catch (e: IOException) {
                        Log.wtf(App.LOG_I, "failed to close pageReader")
                    }
                }
                if (page == null) {
                    Log.wtf("empty file (" + pageFile.absolutePath + ") to load, ignoring page")
                    continue
                }

                val changeList = DiaryFile.listPageChangeFiles(
                        context, id, diaryPage.id)
                // A null change list and an empty one both count as having no pending edits.
                if (changeList == null || changeList.isEmpty()) {
                    page.status = Page.STATUS_UPLOADED
                } else {
                    page.status = Page.STATUS_PENDING_UPLOAD
                }
                // Without a cover, the first image found in the pages becomes the cover
                if (diary.coverUri == null) {
                    // Only the first ImageItem that has a non-null sub-item URI is used. Once
                    // coverUri is set, later pages skip this search because the outer check is no
                    // longer true.
                    for (item in page.itemsView) {
                        if (item is ImageItem) {
                            var isFinished = false
                            for (imageItem in item.subItem) {
                                if (imageItem.uri != null) {
                                    diary.coverUri = imageItem.uri
                                    isFinished = true
                                    break
                                }
                            }
                            if (isFinished) {
                                break
                            }
                        }
                    }
                }
                pageList.add(page)
            }
            // Replaces the pages parsed from the diary file with the loaded Page objects, in the
            // order the diary listed them.
            diary.removeAllPages()
            diary.addPages(pageList)
            callback.onSucess(diary)
        } catch (e: FileNotFoundException) {
            Log.i(App.LOG_I, "no reading diary " + e.localizedMessage)
            callback.onError(e.localizedMessage)
        }
    }
}
