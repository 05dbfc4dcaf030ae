/*
 * Hosts the main screen: it attaches a journals fragment on a fresh start, switches between the
 * journals and explore fragments from the options menu, and shows a snackbar when a notification
 * broadcast arrives. The nested receiver is registered only between onResume and onPause. It loads
 * the notification by id on a background task, then filters out repeats using companion-level
 * state before calling the activity's callback. A "restore" flag written in onSaveInstanceState
 * stops onCreate from attaching a second journals fragment after the activity is recreated.
 */
package world.trav.activity.main.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem

import cc.jalralix.trav.R
import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.notification.Notification
import cc.jalralix.trav.notification.NotificationLoader
import cc.jalralix.trav.profile.UserProfile

import com.crashlytics.android.Crashlytics

import java.util.Date

import timber.log.Timber

import world.trav.activity.explore.v2.view.ExploreFragment
import world.trav.activity.myJournals.view.MyJournalsFragment
import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.Nav

class AppMainAct : LogoutAct() {
    private lateinit var journalNtfReceiver: NotificationReceiver
    private var restore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logCrashlyticsUser()

        Timber.d("create")

        // After recreation the saved flag is true and the fragment manager brings back its own
        // fragments, so attaching again would add a duplicate.
        restore = savedInstanceState?.getBoolean("restore") ?: false
        if (!restore)
            attach(MyJournalsFragment())

        // The receiver is only built here; it does not get broadcasts until onResume registers it.
        journalNtfReceiver = NotificationReceiver().apply {
            setCallback(object : NotificationReceiver.Callback {
                override fun onNotificationReady(notification: Notification) {
                    Timber.i("notification message: ${notification.message}")
                    // The snackbar is anchored to the toolbar and, being indefinite, stays until
                    // the user taps DISMISS, whose empty action only closes it.
                    Snackbar.make(findViewById<Toolbar>(R.id.toolbar),
                            "Journal ${notification.title} has new update", Snackbar.LENGTH_INDEFINITE)
                            .setAction("DISMISS") {
                            }.apply { show() }
                }
            })
        }
    }

    private fun getExistingFragment(tag: String): AppFragment? {
        return supportFragmentManager?.findFragmentByTag(tag) as AppFragment?
    }

    /**
     * Only the topmost back stack entry's name is compared, so a tag deeper in the stack returns
     * false.
     */
    private fun isInBackStack(tag: String): Boolean {

        if (supportFragmentManager.backStackEntryCount == 0) {
            return false
        }

        val backEntry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
        return tag == backEntry.name
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // return true so that the menu pop up is opened

        return true
    }

    /**
     * Each menu branch tries three cases in order: the target is on top, so Nav goes back; a
     * fragment with the target tag exists, so it replaces the content and is pushed; otherwise Nav
     * moves from the other fragment to a new instance. If neither tag is found, nothing happens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_explore -> {
                if (isInBackStack("ExploreFragment")){
                    Nav.getInstance().back()
                } else {
                    val exploreFrag = getExistingFragment("ExploreFragment")
                    if (exploreFrag != null) {
                        supportFragmentManager.beginTransaction().run {
                            replace(R.id.content, exploreFrag)
                            addToBackStack("ExploreFragment")
                            commit()
                        }
                    } else {
                        val myJournalFrag = getExistingFragment("MyJournalsFragment")
                        if (myJournalFrag != null) {
                            Nav.getInstance().go(myJournalFrag, ExploreFragment())
                        }
                    }
                }
            }
            R.id.menu_personal -> {
                if (isInBackStack("MyJournalsFragment")) {
                    Nav.getInstance().back()
                } else {
                    val myJournalFrag = getExistingFragment("MyJournalsFragment")
                    if (myJournalFrag != null) {
                        supportFragmentManager.beginTransaction().run {
                            replace(R.id.content, myJournalFrag)
                            addToBackStack("MyJournalsFragment")
                            commit()
                        }
                    } else {
                        val exploreFrag = getExistingFragment("ExploreFragment")
                        if (exploreFrag != null) {
                            Nav.getInstance().go(exploreFrag, MyJournalsFragment())
                        }
                    }
                }
            }
        }

        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle?) {
        // onCreate reads this flag to tell a restore from a fresh start.
        savedInstanceState?.putBoolean("restore", true)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        Timber.d("on resume")
        // Broadcasts that arrive while the activity is paused are never received, because onPause
        // unregisters this receiver.
        registerReceiver(journalNtfReceiver, IntentFilter().apply { addAction("onNotificationReceived") })
    }

    override fun onPause() {
        super.onPause()
        Timber.d("on pause")
        unregisterReceiver(journalNtfReceiver)
    }

    private fun logCrashlyticsUser() {
        UserProfile.getInstance(this)?.run {
            Crashlytics.setUserIdentifier(id)
            Crashlytics.setUserEmail(email)
            Crashlytics.setUserName(name)
        }
    }

    class NotificationReceiver: BroadcastReceiver() {

        companion object {
            /**
             * These companion fields are shared by every receiver instance and outlive each
             * registration, so repeat filtering carries across pause and resume.
             */
            var lastReceivedMessage: String = ""
            var lastReceivedTimeStamp: Long = 0
        }

        interface Callback {
            fun onNotificationReady(notification: Notification)
        }

        private var callback: Callback? = null

        fun setCallback(callback: Callback) {
            this.callback = callback
        }

        override fun onReceive(context: Context, intent: Intent) {
            intent.extras?.run {
                // Broadcasts without a notificationId extra are ignored.
                this.getString("notificationId")?.let {
                    Timber.d("notification $it received")
                    NotificationLoader(context).apply {
                        val params = Bundle().apply { putString("notificationId", it) }
                        // onPostTask reads the notification list from this same params bundle, not
                        // from the result argument.
                        val dBFetchTaskParam = AppAsyncTask.Param.newInstance(
                                1, params,
                                object : AppAsyncTask.Callback {
                                    override fun onPostTask(taskId: Int, success: Boolean, result: Bundle?) {
                                        if (success) {
                                            params.getParcelableArrayList<Notification>(NotificationLoader.NOTIFICATIONS)
                                                    ?.run {
                                                        // Only a lookup that yields exactly one notification
                                                        // is shown; zero or several results are dropped.
                                                        if (size == 1) {
                                                            if (proceedToShow(this[0].message)) {
                                                                lastReceivedMessage = this[0].message
                                                                lastReceivedTimeStamp = Date().time
                                                                callback?.onNotificationReady(this[0])
                                                            }
                                                        }
                                                    }
                                        }
                                    }
                                }
                        )

                        // The thread pool executor lets this load run alongside other AsyncTasks
                        // instead of waiting in the serial queue.
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dBFetchTaskParam)
                    }
                }
            }
        }

        /**
         * A different message always passes. A repeat passes only after the window: if it arrives
         * 300000 ms after the last shown one, exceedThreshold returns false and it is suppressed,
         * but at 660000 ms it is shown. The timestamp only moves when a notification is actually
         * shown.
         */
        fun proceedToShow(message: String): Boolean {
            return if (message == lastReceivedMessage) {
                exceedThreshold(Date().time)
            } else {
                true
            }
        }

        /**
         * The comparison is strict, so exactly 600000 ms after the last shown message still counts
         * as inside the window.
         */
        private fun exceedThreshold(now: Long): Boolean {
            //600000 is 10 min
            return now - lastReceivedTimeStamp > 600000
        }
    }
}
