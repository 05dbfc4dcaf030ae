/*
 * Loads diaries on a thread-pool background task as soon as the activity is created, and when that
 * task reports back it opens a ComposeFragment for the last diary in the returned list. The
 * activity both starts the task and receives its reply, which it matches by request code.
 */
package world.trav.activity.test.compose

import android.os.AsyncTask
import android.os.Bundle

import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.diary.DiariesReader
import cc.jalralix.trav.diary.Diary

import world.trav.App
import world.trav.activity.compose.v2.view.ComposeFragment
import world.trav.uicomponent.base.AppActivity
import world.trav.util.Log

class ComposeAct : AppActivity(), AppAsyncTask.Callback {

    /**
     * Request code sent with the task and checked again in onPostTask to recognise its reply.
     */
    private val READ_MYDIARIES_REQUEST = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadMyJournal()

    }

    private fun loadMyJournal() {
        Log.i("start to load my journal")

        val task = DiariesReader(this)
        val p = AppAsyncTask.Param.newInstance(READ_MYDIARIES_REQUEST,
          Bundle(), this)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p)
    }

    override fun onPostTask(requestCode: Int, taskStatus: Boolean, data: Bundle?) {
        if (requestCode == READ_MYDIARIES_REQUEST) {
            data?.let {
                val diaries = it.getParcelableArrayList<Diary>(
                  DiariesReader.DIARIES)
                // If the list is absent or empty, no fragment is opened.
                if (diaries != null && diaries.size > 0) {
                    transit(diaries[diaries.size-1])
                }
            }
        }
    }

    private fun transit(diary: Diary) {
        val cf = ComposeFragment()
        val b = Bundle()
        b.putParcelable(App.DIARY, diary)
        cf.arguments = b
        transit(cf)
    }
}
