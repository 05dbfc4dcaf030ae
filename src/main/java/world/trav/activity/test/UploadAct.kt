/*
 * Loads the user's journals in the background when the screen opens and keeps the last one in the
 * returned list, then publishes that journal from a disk executor when the button is tapped. The
 * loader callback writes the journal field and the upload runnable reads it, so a tap before
 * loading finishes does nothing. The result of publishing is only logged.
 */
package world.trav.activity.test

import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.app.AutoUploader
import cc.jalralix.trav.diary.DiariesReader
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.settings.AppSettings

import kotlinx.android.synthetic.main.activity_upload.*

import world.trav.App
import world.trav.repo.journal.JournalPublisher
import world.trav.util.Log
import world.trav.util.executor.AppExecutors

class UploadAct: AppCompatActivity() {

    /**
     * Stays null until loadMyJournal's callback receives a non-empty list.
     */
    private var journal : Diary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)

        loadMyJournal()

        button10.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Publishing runs on the disk-IO executor, off the UI thread.
                AppExecutors.getInstance().diskIO().execute(object : Runnable {
                    override fun run() {
                        // nothing to publish until a journal has been loaded
                        val journal = journal ?: return
                        val settings = AppSettings.getInstance(this@UploadAct)

                        JournalPublisher.publish(this@UploadAct, journal, settings, object : JournalPublisher.Callback {
                            override fun onComplete(uploadStatus: AutoUploader.UploadStatus) {
                                // Only STATUS_COMPLETE_WITHOUT_ERROR counts as success; every
                                // other status is logged as a failure.
                                if (uploadStatus.status == AutoUploader.UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR) {
                                    Log.i("upload success")
                                } else {
                                    Log.i("upload failed")
                                }
                            }

                            // Answers the publisher by calling App.cancelUploadDiaryJob and
                            // returning that call's result.
                            override fun waitForSchedulerToReady() = App.cancelUploadDiaryJob(this@UploadAct)
                        })
                    }
                })


            }
        })
    }


    private fun loadMyJournal() {
        Log.i("start to load my journal")
        val diaryReader = DiariesReader(this)
        // THREAD_POOL_EXECUTOR lets this reader run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        diaryReader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                AppAsyncTask.Param.newInstance(
                        1,
                        Bundle(),
                        object : AppAsyncTask.Callback {
                            override fun onPostTask(taskId: Int, result: Boolean, data: Bundle?) {
                                // The result flag is ignored. A null bundle, a missing list or an
                                // empty list all leave journal null and show no toast; with three
                                // journals, the one at index 2 is taken.
                                data?.let {
                                    val journals = it.getParcelableArrayList<Diary>(DiariesReader.DIARIES)
                                    journals?.let {
                                        if (journals.size > 0) {
                                            journal = journals[journals.size-1]
                                            Toast.makeText(this@UploadAct, "loading is done", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            }
                        }
                ))
    }
}
