/*
 * Receives Firebase Cloud Messaging messages and turns them into app notifications through three
 * chained steps. onMessageReceived builds a Notification from the message's notification part and
 * its data map, and goes on only when the id, icon, title and message are all set.
 * writeNotification runs a NotificationWriter on the thread pool. On success, sendNotification
 * runs a NotificationSender the same way, and when that succeeds, broadcastNotification announces
 * the id. If either task fails, the chain stops without a retry.
 */
package world.trav.activity.firebase.messaging

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle

import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.notification.Notification
import cc.jalralix.trav.notification.NotificationSender
import cc.jalralix.trav.notification.NotificationWriter

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import timber.log.Timber

import world.trav.App
import world.trav.util.Log

class AppMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // The message and its sender are asserted non-null, so a null message throws here before
        // anything is built.
        Timber.d("From: %s", remoteMessage!!.from!!)
        val notificationBuilder = Notification.NotificationBuilder()
        // When the message has no notification part, icon, title and body are not set from it.
        if (remoteMessage.notification != null) {
            val notificationData: RemoteMessage.Notification = remoteMessage.notification!!
            Timber.d("Message Notification Body: %s", notificationData.body)
            notificationBuilder.setIconImage(notificationData.icon)
            notificationBuilder.setTitle(notificationData.title)
            notificationBuilder.setMessage(notificationData.body)
        }
        val data = remoteMessage.data
        // Each key and value of the data map is copied unchanged into the bundle and logged.
        if (data.isNotEmpty()) {
            Timber.d("Message data payload: %s", remoteMessage.data)
            val dataBundle = Bundle()
            for ((k, v) in data) {
                dataBundle.putString(k, v)
                Log.i(App.LOG_I, "notification $k - $v")
            }
            notificationBuilder.setData(dataBundle)
        }
        val notification = notificationBuilder.build()
        // If any of the four fields is null, the message is only logged: nothing is written, sent
        // or broadcast.
        if (notification.id != null &&
                notification.iconImage != null &&
                notification.title != null &&
                notification.message != null) {
            writeNotification(notification)
        } else {
            Timber.d("received an incomplete notification")
        }

    }

    private fun writeNotification(notification: Notification) {
        // Each message gets a new writer task. The callback's id matches the 1 passed in and is
        // not read.
        val nw = NotificationWriter(this)
        val b = Bundle()
        b.putParcelable(NotificationWriter.NOTIFICATION, notification)
        nw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                AppAsyncTask.Param.newInstance(1, b, object : AppAsyncTask.Callback {
                    override fun onPostTask(id: Int, success: Boolean, result: Bundle) {
                        if (success) {
                            Timber.d("done writing notification")
                            // The notification passed on is the one read back from the writer's
                            // result bundle, not the one built in onMessageReceived.
                            val parcelable = result.getParcelable<Notification>(NotificationWriter.NOTIFICATION)
                            sendNotification(parcelable)
                        }
                    }
                })
        )
    }

    private fun sendNotification(notification: Notification) {
        val ns = NotificationSender(this)
        val b = Bundle()
        // The sender's bundle uses the writer's NOTIFICATION key, so both tasks read and write the
        // notification under the same key.
        b.putParcelable(NotificationWriter.NOTIFICATION, notification)
        ns.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                AppAsyncTask.Param.newInstance(1, b, object : AppAsyncTask.Callback {
                    override fun onPostTask(id: Int, success: Boolean, result: Bundle) {
                        // When sending fails, nothing is broadcast.
                        if (success) {
                            val parcelable: Notification = result.getParcelable(NotificationWriter.NOTIFICATION)
                            broadcastNotification(parcelable)
                        }
                    }
                })
        )
    }

    private fun broadcastNotification(notification: Notification) {
        Timber.d("broadcastNotification")
        val intent = Intent()
        // Receivers must register for this action string. Only the notification id travels with
        // the intent.
        intent.action = "onNotificationReceived"
        intent.putExtra("notificationId", notification.id)
        sendBroadcast(intent)
    }

}
