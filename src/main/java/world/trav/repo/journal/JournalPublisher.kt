/*
 * Runs a diary upload now and passes the resulting status to the callback. When auto-upload is on,
 * it first cancels and drains the scheduled jobs, then uploads, schedules the upload job again and
 * sets auto-upload on before reporting. The callback's waiting hook is called on each pass while
 * jobs remain pending.
 */
package world.trav.repo.journal

import android.content.Context
import android.os.Build
import cc.jalralix.trav.app.AutoUploader
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.settings.AppSettings
import world.trav.App
import world.trav.util.Log

object JournalPublisher {

    interface Callback {
        fun onComplete(uploadStatus: AutoUploader.UploadStatus)
        fun waitForSchedulerToReady()
    }

    fun publish(
        context: Context, journal: Diary, appSettings: AppSettings, callback: Callback
    ) {
        // With auto-upload off, no scheduler work happens: the upload runs once and the setting
        // stays off.
        if (!appSettings.autoUpload) {
            callback.onComplete(uploadDiary(context, journal))
            return
        }
        Log.i(App.LOG_SERVICE, "turning off autoupload")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val jobScheduler = App.getJobScheduler(context)
            jobScheduler.cancelAll()
            for (info in jobScheduler.allPendingJobs) {
                jobScheduler.cancel(info.id)
            }
            // Checks once per second and blocks the calling thread until the scheduler lists no
            // pending job. An interrupt is only logged, and the loop continues.
            while (jobScheduler.allPendingJobs.isNotEmpty()) {
                callback.waitForSchedulerToReady()
                try {
                    Thread.sleep(1000)
                    Log.i(App.LOG_I, "trying to stop scheduler pending task")
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }
        // Below Android M the cancel block is skipped, so the upload runs while scheduled jobs may
        // still be queued.
        val uploadStatus = uploadDiary(context, journal)

        App.scheduleUploadDiaryJob(context)
        appSettings.autoUpload = true
        Log.i(App.LOG_SERVICE, "turning on autoupload")
        callback.onComplete(uploadStatus)
    }

    private fun uploadDiary(
        context: Context,
        journal: Diary
    ): AutoUploader.UploadStatus {
        Log.i(App.LOG_SERVICE, "running manual upload diary service...")
        val uploadStatus = AutoUploader.execute(context, journal.id)
        Log.i(App.LOG_SERVICE, "finish manual running upload diary service")
        return uploadStatus
    }
}
