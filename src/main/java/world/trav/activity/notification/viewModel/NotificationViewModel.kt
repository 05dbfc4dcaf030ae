/*
 * Loads notifications off the main thread and reports the outcome through the inherited payload
 * and payloadError fields.
 */
package world.trav.activity.notification.viewModel

import android.app.Application
import android.os.AsyncTask
import android.os.Bundle

import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.notification.Notification
import cc.jalralix.trav.notification.NotificationLoader

import world.trav.uicomponent.base.AppViewModel

class NotificationViewModel(val app: Application) : AppViewModel<ArrayList<Notification>, String>(app) {

    /**
     * Each call starts a new NotificationLoader on the shared AsyncTask thread pool, with request
     * id 1 and an empty Bundle, so overlapping calls run independently.
     */
    fun load() {
        val loader = NotificationLoader(app)
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppAsyncTask.Param.newInstance(1, Bundle(), object : AppAsyncTask.Callback {
            override fun onPostTask(i: Int, success: Boolean, data: Bundle) {
                if (success) {
                    // The list is read under the loader's NOTIFICATIONS key; if that key is
                    // absent, the value posted is null.
                    val parcelableArrayList = data.getParcelableArrayList<Notification>(NotificationLoader.NOTIFICATIONS)
                    payload.postValue(parcelableArrayList)
                } else {
                    // A failure posts no detail from the loader, only this fixed value on the
                    // error channel.
                    payloadError.postValue("")
                }
            }
        }))
    }
}
