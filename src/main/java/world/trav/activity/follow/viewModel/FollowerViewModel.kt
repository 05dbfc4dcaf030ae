/*
 * Loads a diary's follower list and, separately, builds an HTML share card for a diary. For
 * followers, load picks the public or private endpoint and sends FOLLOWER_REQUEST, and the
 * response is parsed into Array<User> and posted to the base class payload or error LiveData. The
 * share card is built in two chained requests: loadSharedContent sends DIARY_REQUEST, whose parsed
 * MobileDiaryJson is stored in a field before executeDiaryUserProfileRequest fetches the owner's
 * profile. The DIARY_USERPROFILE_REQUEST response then combines that stored diary with the profile
 * into HTML posted to sharedContent. Each of these results comes back through onComplete, which
 * routes on the request code.
 */
package world.trav.activity.follow.viewModel

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils

import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.list.model.DiaryJson.User
import cc.jalralix.trav.util.Util

import com.google.gson.Gson

import world.trav.App
import world.trav.uicomponent.base.AppViewModel
import world.trav.util.Log

class FollowerViewModel(val app: Application) : AppViewModel<Array<User>, String>(app), ServerRequest.Callback {

    /**
     * Request codes passed to ServerRequest and handed back in onComplete so onRequestComplete can
     * route the response; the three values must stay distinct.
     */
    companion object {
        const val FOLLOWER_REQUEST = 0
        const val DIARY_REQUEST = 2
        const val DIARY_USERPROFILE_REQUEST = 3
    }

    /**
     * Backing fields exposed read-only through sharedContent and sharedContentError; they are
     * written only with postValue, which may be called from any thread.
     */
    private val sharedContentData = MutableLiveData<String>()
    private val sharedContentErrorData = MutableLiveData<String>()
    /**
     * Set by the diary step and read by the profile request and the HTML builder, so it links the
     * two steps; each successfully parsed diary response overwrites it.
     */
    private var mobileDiaryJson: MobileDiaryJson? = null

    val sharedContent: LiveData<String>
        get() = sharedContentData

    val sharedContentError: LiveData<String>
        get() = sharedContentErrorData

    // Unboxes the callback's Boolean and forwards to onRequestComplete
    override fun onComplete(code: Int, success: Boolean?, data: Bundle) {
        onRequestComplete(code, success as Boolean, data)
    }

    /**
     * Missing keys default to "", so an absent journalId gives "api/m/diary//private_follower".
     * Any status other than exactly "public" selects the private endpoint, e.g. id "42" with
     * "public" gives "api/m/diary/42/public_follower".
     */
    fun load(data: Bundle) {
        val journalId = data.getString("journalId", "")
        val journalStatus = data.getString("journalStatus", "")
        val serverRequest = ServerRequest(app, FOLLOWER_REQUEST, this)
        val task = ServerRequest.Task()
        if (journalStatus == "public") {
            task.api = "api/m/diary/" + journalId + "/public_follower"
        } else {
            task.api = "api/m/diary/" + journalId + "/private_follower"
        }
        Log.i(App.LOG_I, "task api " + task.api)
        serverRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
    }

    /**
     * Starts the share-card chain; the id is inserted into the path as given, without encoding.
     */
    fun loadSharedContent(id: String) {
        val serverRequest = ServerRequest(app, DIARY_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/direct_diary/$id"
        serverRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
    }

    /**
     * Escapes HTML special characters in the string form of value; a null value becomes the text
     * "null", since toString on Any? yields "null".
     */
    private fun htmlText(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    /**
     * Does nothing if no diary has been parsed yet; otherwise it sends a GET with an empty data
     * bundle for the diary's user_id.
     */
    private fun executeDiaryUserProfileRequest() {
        if (mobileDiaryJson != null) {
            val serverRequest = ServerRequest(app, DIARY_USERPROFILE_REQUEST, this)
            val postData = Bundle()
            serverRequest.setDataBundle(postData)
            val task = ServerRequest.Task()
            task.api = "api/m/user/" + mobileDiaryJson!!.user_id
            task.httpMethod = "GET"
            serverRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        }
    }

    /**
     * Three independent if blocks keyed on requestCode; in each one, a failure posts to that
     * flow's error LiveData and returns.
     */
    private fun onRequestComplete(requestCode: Int, success: Boolean, data: Bundle) {
        if (requestCode == FOLLOWER_REQUEST) {
            if (!success) {
                getPayloadError().postValue("Unable to get following from server")
                return
            }
            //error check
            if (data.getString("returnString") == null) {
                Log.wtf(App.LOG_I, "Return data is null")
                getPayloadError().postValue("Unable to get following from server")
                return
            }
            // The body must be a top-level JSON array of users; any Gson failure, including a
            // non-array body, is reported with the same generic message.
            val payloadJson = data.getString("returnString")
            try {
                val jArray = Gson().fromJson(payloadJson, Array<User>::class.java)
                getPayload().postValue(jArray)
            } catch (e: Exception) {
                Log.wtf(App.LOG_I, "json parsing error")
                getPayloadError().postValue("Unable to get following from server")
            }
        }
        if (requestCode == DIARY_REQUEST) {
            if (!success) {
                sharedContentErrorData.postValue("error")
                return
            }
            val payload = data.getString("returnString")
            if (payload == null) {
                sharedContentErrorData.postValue("error")
                return
            } else if (payload == "[]") {
                sharedContentErrorData.postValue("error")
                return
            } else {
                try {
                    val jObject = Gson().fromJson(payload, MobileDiaryJson::class.java)
                    // Stored before the follow-up request because executeDiaryUserProfileRequest
                    // and the later HTML step read this field rather than taking the diary as an
                    // argument.
                    mobileDiaryJson = jObject as MobileDiaryJson?
                    executeDiaryUserProfileRequest()
                } catch (jsonEx: Exception) {
                    sharedContentErrorData.postValue("error")
                    return
                }

            }
        }
        // Second stage of the share flow; it reads the mobileDiaryJson stored by the preceding
        // diary response.
        if (requestCode == DIARY_USERPROFILE_REQUEST) {
            val returnString = data.getString("returnString")
            if (returnString == null) {
                sharedContentErrorData.postValue("error")
                return
            } else {
                Log.i(returnString)
                try {
                    val jObject = Gson().fromJson(returnString, User::class.java)
                    var prettyCreateDate: String
                    // If the creation date cannot be converted, the raw created_at string is shown
                    // instead.
                    try {
                        val standardDate = Util.MobileDiaryJson.getStandardDate(mobileDiaryJson!!.created_at)
                        prettyCreateDate = Util.getPrettyDate(standardDate)
                    } catch (jsonEx: Exception) {
                        prettyCreateDate = mobileDiaryJson!!.created_at
                    }

                    // Card contents are the diary cover, name, date, owner picture and name, and
                    // about text, each passed through htmlText; the anchor's href is the literal
                    // '%%APPINVITE_LINK_PLACEHOLDER%%', left as is here. Any exception while
                    // building, such as a null cover, lands in the outer catch and posts "error".
                    val content = StringBuilder("<html><body style='font-family:arial;color:#666;margin:0px;width:100%;box-sizing: border-box;'><a href='%%APPINVITE_LINK_PLACEHOLDER%%' style='text-decoration:none;color:#666;'><div style='border:1px solid #666;width:100%;background-color:#fff'>")
                        .append("<img style='width:100%;height:auto;display:block' src='").append(htmlText(mobileDiaryJson!!.cover!!.local_source)).append("'/>")
                        .append("<div style='margin-left:20px'>")
                        .append("<h2 style='margin-bottom:0px;'>").append(htmlText(mobileDiaryJson!!.name)).append("</h2>")
                        .append("<p style='font-size:smaller;margin-top:0px'>").append(htmlText(prettyCreateDate)).append("</p>")
                        .append("<table><tr>")
                        .append("<td><img style='width:50px;height:50px;-moz-border-radius:25px;-webkit-border-radius:25px;border-radius:25px' src='").append(htmlText(jObject!!.picture)).append("' /></td>")
                        .append("<td><span style='margin-left:6px'>").append(htmlText(jObject!!.name)).append("</span></td>")
                        .append("</tr></table>")
                        .append("<p>").append(htmlText(mobileDiaryJson!!.about)).append("</p>")
                        .append("</div>")
                        .append("</div>")
                        .append("</a>")
                        .append("<a style='display:block;margin-top:30px;text-align:center' href='https://play.google.com/store/apps/details?id=cc.jalralix.trav'><img src='http://www.app-site.example/images/Play_Store_Badge.png' style='width:100px'/></a>")
                        .append("</body>")
                        .append("</html>").toString()
                    // The page is posted only after the builder finishes, so no partial HTML is
                    // ever emitted.
                    sharedContentData.postValue(content)
                } catch (jsonEx: Exception) {
                    sharedContentErrorData.postValue("error")
                }

            }
        }
    }
}
