/*
 * Resolves an incoming Firebase dynamic link and forwards the user to a traveller or journal
 * screen, showing a progress bar meanwhile. onCreate picks a route from the link path. Each route
 * pulls an id out of the path with a regex, fetches JSON through ServerRequest, parses it with
 * Gson, and starts the next activity, choosing the logged-in or pre-login screen via
 * InitializerAct.loggedIn. Journal links can need a second request for the journal's user before
 * the screen starts. The router finishes itself only after starting a screen; on failure it stays
 * open and reports through a Snackbar or a dialog.
 */
package world.trav.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.Snackbar
import android.support.v4.app.TaskStackBuilder
import android.support.v7.app.AppCompatActivity
import android.widget.ProgressBar
import cc.jalralix.trav.R
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.diary.ViewJournalAct
import cc.jalralix.trav.explore.diary.ViewJournalDeepLinkAct
import cc.jalralix.trav.explore.list.model.DiaryJson
import cc.jalralix.trav.traveller.TravellerAct
import cc.jalralix.trav.traveller.TravellerDeepLinkAct
import com.facebook.FacebookSdk
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson
import java.util.regex.Pattern
import world.trav.App
import world.trav.util.AppGenSwitcher
import world.trav.util.DialogUtils
import world.trav.util.Log

class DeepLinkRouter : AppCompatActivity() {

    private var progressBar: ProgressBar? = null
    companion object {
        /**
         * These are the request ids handed to ServerRequest; the callbacks in this class do not
         * look at the requestId they receive.
         */
        private var USER_REQUEST = 1
        private var JOURNAL_REQUEST = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deep_link_router)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // Success with null data means the intent carried no dynamic link, and the router then
        // just stays on its progress bar.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { data ->
                    if (data == null) {
                        Log.d(App.LOG_I, "getInvitation: no data")
                        return@addOnSuccessListener
                    }
                    val deepLink = data.link
                    Log.i(App.LOG_I, "deep link $deepLink")
                    // The path is matched by substring with traveller checked first, so a path
                    // containing both words takes the traveller route and a path with neither
                    // starts nothing. path!! throws if the link has no path.
                    if (deepLink.path!!.contains("traveller"))
                        routeToTraveller(deepLink, this@DeepLinkRouter)
                    else if (deepLink.path!!.contains("journal"))
                        routeToJournal(deepLink, this@DeepLinkRouter)
                }
                .addOnFailureListener(this) { e -> Log.w(App.LOG_I, "getDynamicLink:onFailure", e) }
    }

    private fun routeToJournal(deepLink: Uri, context: Context) {
        // The non-greedy group takes the text between journal/ and the first /invite_follow. For
        // example, /journal/abc123/invite_follow gives diaryId abc123 and the request
        // api/direct_diary/abc123. If the pattern is not found, no request is made.
        val r = Pattern.compile("journal/(.*?)/invite_follow")
        val m = r.matcher(deepLink.path!!)
        if (m.find()) {
            val diaryId = m.group(1)
            val serverRequest = ServerRequest(applicationContext, JOURNAL_REQUEST, object : ServerRequest.Callback {
                override fun onComplete(requestId: Int, success: Boolean, result: Bundle) {
                    when (success) {
                        true -> {
                            // A successful request without a returnString is handled as a
                            // retrieval failure; return leaves onComplete without finishing the
                            // router.
                            val json = result.getString("returnString") ?: run {
                                Log.wtf(App.LOG_I, "Unable to retrieve journal")
                                Snackbar.make(progressBar!!, "Unable to retrieve journal", Snackbar.LENGTH_INDEFINITE).show()
                                return
                            }
                            // Any parse error, and any exception thrown while building or starting
                            // the next screen, ends in the catch below.
                            try {
                                val mobileDiaryJson = Gson().fromJson(json, MobileDiaryJson::class.java)
                                when (InitializerAct.loggedIn(context)) {
                                    true -> {
                                        launchReadJournalView(mobileDiaryJson)
                                    } else -> {
                                        launchPreLoginReadJournalView(mobileDiaryJson)
                                    }
                                }

                            } catch (e: Exception) {
                                Log.wtf(App.LOG_I, "Unable to parse journal")
                                // LENGTH_INDEFINITE keeps the message up until it is dismissed or
                                // replaced.
                                Snackbar.make(progressBar!!, "Unable to parse journal", Snackbar.LENGTH_INDEFINITE).show()
                            }
                        }
                        false -> {
                            Log.wtf(App.LOG_I, "Unable to retrieve journal")
                            Snackbar.make(progressBar!!, "Unable to retrieve journal", Snackbar.LENGTH_INDEFINITE).show()
                        }
                    }
                }
            })
            val task = ServerRequest.Task()
            task.api = "api/direct_diary/" + diaryId
            // Runs the request on AsyncTask's shared thread pool, where tasks may run in parallel.
            serverRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        }
    }

    private fun launchPreLoginReadJournalView(mobileDiaryJson: MobileDiaryJson) {
        // AppGenSwitcher decides the target screen. When it is ViewJournalDeepLinkAct, the intent
        // is started as is; otherwise the journal's user is fetched first and attached to the
        // diary extra.
        val intent = AppGenSwitcher.createPreLoginViewJournalIntent(this, mobileDiaryJson)
        if (intent.component.className == ViewJournalDeepLinkAct::class.java.name) {
            startActivity(intent)
            finish()
            return
        }
        val task = ServerRequest.Task().apply {
            // The user id comes from the parsed journal; for example, user_id 42 gives
            // api/user/42.
            api = "api/user/${mobileDiaryJson.user_id}"
        }
        val request = ServerRequest(this, USER_REQUEST, object : ServerRequest.Callback {
            override fun onComplete(requestId: Int, success: Boolean, result: Bundle) {
                if (!success) {
                    Log.wtf(App.LOG_I, "Failed to get user from server")
                    DialogUtils.show(this@DeepLinkRouter, message = "Unable to retrieve journal")
                    return
                }
                // Only checks for null here; the string is read again inside the try.
                result.getString("returnString") ?: run {
                    Log.wtf(App.LOG_I, "Return data is null")
                    DialogUtils.show(this@DeepLinkRouter, message = "Unable to retrieve journal")
                    return
                }
                try {
                    val json = result.getString("returnString")
                    val user = Gson().fromJson(json, DiaryJson.User::class.java)
                    (intent.getParcelableExtra<Parcelable>(App.DIARY) as DiaryJson).also {
                        it.user = user
                    }.also {
                        intent.putExtra(App.DIARY, it)
                        startActivity(intent)
                        finish()
                    }
                }catch (e: Exception) {
                    DialogUtils.show(this@DeepLinkRouter, message = "Unable to show journal")
                }
            }
        })
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
   }

    private fun launchReadJournalView(mobileDiaryJson: MobileDiaryJson) {
        Log.i(App.LOG_I, "It has been logging")
        // Follows the same flow as the pre-login path, but the direct case is ViewJournalAct, and
        // the fetched-user case starts the screen together with its parent stack.
        val intent = AppGenSwitcher.createViewJournalIntent(this, mobileDiaryJson)
        if (intent.component.className == ViewJournalAct::class.java.name) {
            startActivity(intent)
            finish()
            return
        }
        val task = ServerRequest.Task().apply {
            api = "api/user/${mobileDiaryJson.user_id}"
        }
        val request = ServerRequest(this, USER_REQUEST, object : ServerRequest.Callback {
            override fun onComplete(requestId: Int, success: Boolean, result: Bundle) {
                if (!success) {
                    Log.wtf(App.LOG_I, "Failed to get user from server")
                    DialogUtils.show(this@DeepLinkRouter, message = "Unable to retrieve journal")
                    return
                }
                result.getString("returnString") ?: run {
                    Log.wtf(App.LOG_I, "Return data is null")
                    DialogUtils.show(this@DeepLinkRouter, message = "Unable to retrieve journal")
                    return
                }
                try {
                    val json = result.getString("returnString")
                    val user = Gson().fromJson(json, DiaryJson.User::class.java)
                    (intent.getParcelableExtra<Parcelable>(App.DIARY) as DiaryJson).also {
                        it.user = user
                    }.also {
                        intent.putExtra(App.DIARY, it)
                        val stackBuilder = TaskStackBuilder.create(this@DeepLinkRouter)
                        // Adds the parent activities declared for the target before it, so Back
                        // from the journal returns through them instead of leaving the app.
                        stackBuilder.addNextIntentWithParentStack(intent)
                        val intents = stackBuilder.intents
                        startActivities(intents)
                        finish()
                    }
                }catch (e: Exception) {
                    DialogUtils.show(this@DeepLinkRouter, message = "Unable to show journal")
                }

            }
        })
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
     }

    private fun routeToTraveller(deepLink: Uri, context: Context) {
        // For example, /traveller/42/follow gives userId 42 and the request api/user/42; no match
        // means no request.
        val r = Pattern.compile("traveller/(.*?)/follow")
        val m = r.matcher(deepLink.path!!)
        if (m.find()) {
            val userId = m.group(1)
            val req = ServerRequest(applicationContext, USER_REQUEST, object : ServerRequest.Callback {
                override fun onComplete(requestId: Int, success: Boolean, result: Bundle) {
                    when (success) {
                        true -> {
                            val json = result.getString("returnString") ?: run {
                                Log.wtf(App.LOG_I, "Return data is null")
                                Snackbar.make(progressBar!!, "Unable to retrieve user", Snackbar.LENGTH_INDEFINITE).show()
                                return
                            }
                            try {
                                val user: DiaryJson.User = Gson().fromJson(json, DiaryJson.User::class.java)
                                Log.i(App.LOG_I, "loading initializer")
                                // Initialised before loggedIn, which reads the current Facebook
                                // access token when the profile's login method is fb.
                                FacebookSdk.sdkInitialize(applicationContext)
                                if (InitializerAct.loggedIn(context)) {
                                    Log.i(App.LOG_I, "It has been logging")
                                    // Logged-in users get TravellerAct with the follow flag set;
                                    // everyone else gets TravellerDeepLinkAct with only the user.
                                    val intent = Intent(context, TravellerAct::class.java)
                                    intent.putExtra("user", user)
                                    intent.putExtra(TravellerAct.FOLLOW_USER, true)
                                    startActivity(intent)
                                } else {
                                    val intent = Intent(context, TravellerDeepLinkAct::class.java)
                                    intent.putExtra("user", user)
                                    startActivity(intent)
                                }
                                // Reached only after a screen was started; on parse or launch
                                // errors the catch leaves the router open.
                                finish()

                            } catch (e: Exception) {
                                Log.wtf(App.LOG_I, "json parsing error")
                                Snackbar.make(progressBar!!, "Unable to parse user", Snackbar.LENGTH_INDEFINITE).show()
                            }

                        }
                        false -> {
                            Log.wtf(App.LOG_I, "Failed to get user from server")
                            Snackbar.make(progressBar!!, "Unable to retrieve user", Snackbar.LENGTH_INDEFINITE).show()
                        }
                    }
                }
            })
            val task = ServerRequest.Task()
            task.api = "api/user/" + userId
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        }

    }
}
