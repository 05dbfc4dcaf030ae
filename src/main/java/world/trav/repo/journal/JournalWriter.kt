/*
 * Saves or removes a diary on external storage. write deletes entries in the diary's page folder
 * that no current page owns, then writes the diary JSON and the same JSON to a change file. remove
 * stores a copy marked "removed" under a separate file name, then deletes the diary file and its
 * folder. Both methods report through the callback's success or error method.
 */
package world.trav.repo.journal

import android.content.Context
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.diary.DiaryFile
import cc.jalralix.trav.pageList.DiaryGson
import com.google.gson.Gson
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import world.trav.App
import world.trav.util.Log

object JournalWriter {
    interface Callback {
        fun onSuccess()
        fun onError(error: String)
    }

    fun remove(context: Context, journal: Diary, callback: Callback) {
        try {
            val diaryFolder = DiaryFile.getDiaryFolder(context, journal.id)
            val diaryFile = DiaryFile.getDiaryFile(context, journal.id)

            // The status is set on the caller's object before any file work, so it stays "removed"
            // even if a later step fails.
            journal.status = "removed"
            // Serialized with a new default Gson, not with the DiaryGson instance that write uses.
            val json = Gson().toJson(journal)
            val removedDiaryFile = File(diaryFile.parent,
                DiaryFile.buildRemovedDiaryFileName(journal.id))
            val writer = FileWriter(removedDiaryFile)
            val bufferedWriter = BufferedWriter(writer)
            bufferedWriter.use { it.write(json) }
            writer.close()

            // The removed copy is written before anything is deleted, so if that write throws, the
            // diary file and folder are left in place.
            if (diaryFolder.exists()) {
                DiaryFile.deleteDirectories(diaryFolder)
            }
            if (diaryFile.exists()) {
                diaryFile.delete()
            }
            callback.onSuccess()
        } catch (e: Exception) {
            callback.onError(e.toString())
        }
    }

    fun write(context: Context, diary: Diary, callback: Callback) {
        try {
            val diaryFolder = DiaryFile.getDiaryFolder(context, diary.id)
            val diaryFile = DiaryFile.getDiaryFile(context, diary.id)
            // The first journal finds no diary folder yet.
            diaryFile.parentFile.mkdirs()
            if (diaryFolder.exists()) {
                val fileList = diaryFolder.listFiles()
                //remove obsolete page json files
                val obsoleteFileNameList = ArrayList<String>()
                // Every folder entry starts out as obsolete, and the names of current page files
                // are then removed from that list. For example, if the folder holds files for
                // pages A and B and the diary lists only A, B's file is deleted. Any entry whose
                // name is not a current page file name is also deleted.
                for (file in fileList) {
                    obsoleteFileNameList.add(file.name)
                }
                val journalPageFileNameList = ArrayList<String>()
                for (page in diary.pages) {
                    journalPageFileNameList.add(DiaryFile.buildPageFileName(page.id))
                }
                obsoleteFileNameList.removeAll(journalPageFileNameList)
                for (fileName in obsoleteFileNameList) {
                    val file = File(diaryFolder, fileName)
                    if (file.exists()) {
                        Log.i("delete file " + file.path)
                        file.delete()
                    }
                }
            }
            // The same string is written to both the diary file and the change file, so the two
            // files hold identical content.
            val jsonString: String = DiaryGson.getInstance().toJson(diary)
            val writer = FileWriter(diaryFile.absoluteFile)
            val bufferedWriter = BufferedWriter(writer)
            bufferedWriter.use { it.write(jsonString) }
            writer.close()
            Log.i("done writing diary file at " + diaryFile.absolutePath)

            val diaryChangeFolder = DiaryFile.getDiaryChangeFolder(context, diary.id)
            // FileWriter does not create missing parent directories, so the change folder is
            // created first.
            if (!diaryChangeFolder.exists()) {
                diaryChangeFolder.mkdirs()
            }
            val diaryChangeFile = DiaryFile.getDiaryChangeFile(context, diary.id)
            val changeWriter = FileWriter(diaryChangeFile)
            val changeBufferedWriter = BufferedWriter(changeWriter)
            changeBufferedWriter.use { it.write(jsonString) }
            changeWriter.close()
            Log.i(App.LOG_I, "done writing diary change file at ${diaryChangeFile.absolutePath}")
            callback.onSuccess()
        } catch (e: IOException) {
            Log.wtf("error saving diary " + e.localizedMessage)
            callback.onError(e.toString())
        }
    }
}
