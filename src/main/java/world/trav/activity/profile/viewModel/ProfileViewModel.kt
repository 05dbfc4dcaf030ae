/*
 * Exposes the stored profile and runs two independent server updates on the thread pool. The photo
 * upload reports its result through uploadProfileImageStatus, while the name update only logs a
 * failure. Both read the current profile when called and do nothing when there is none.
 */
package world.trav.activity.profile.viewModel

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.AsyncTask
import android.os.Bundle

import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.profile.ProfileImageUploader
import cc.jalralix.trav.profile.UserProfile

import java.net.URLEncoder

import world.trav.App
import world.trav.uicomponent.base.AppViewModel
import world.trav.util.Log

/**
 * The stored user profile for the profile screen; sends a changed name or photo to the server.
 */
class ProfileViewModel(val app: Application) : AppViewModel<String, String>(app) {

    /**
     * Private mutable holder behind the read-only uploadProfileImageStatus, so only this class
     * posts to it.
     */
    private val uploadProfileImageStatusHolder = MutableLiveData<Boolean>()
    val uploadProfileImageStatus: LiveData<Boolean>
        get() = uploadProfileImageStatusHolder

    val userProfile: UserProfile?
        get() = UserProfile.getInstance(app)

    fun load() {
        // Posts an empty string to the inherited payload.
        payload.postValue("")
    }

    /**
     * Uploads the profile's local image through ProfileImageUploader; the outcome is posted to
     * uploadProfileImageStatus.
     */
    fun uploadProfileImage() {
        val profile = userProfile ?: return
        val data = Bundle()
        data.putString(ProfileImageUploader.USER_ID, profile.id)
        data.putString(ProfileImageUploader.PROFILE_IMAGE, profile.localProfileImage)
        ProfileImageUploader(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                AppAsyncTask.Param.newInstance(1, data, object : AppAsyncTask.Callback {
                    override fun onPostTask(requestCode: Int, status: Boolean, result: Bundle?) {
                        // postValue is used here because it may be called from any thread.
                        uploadProfileImageStatusHolder.postValue(status)
                    }
                }))
    }

    /**
     * Sends the profile's name as PUT api/m/user/{id}?name=...
     */
    fun uploadProfileName() {
        val profile = userProfile ?: return
        val task = ServerRequest.Task()
        task.httpMethod = ServerRequest.HTTP_PUT
        task.api = "api/m/user/${profile.id}"
        // A null name is sent as empty, and a name such as "Ann Lee" is encoded as name=Ann+Lee.
        task.urlData = "name=" + URLEncoder.encode(profile.name ?: "", "UTF-8")
        ServerRequest(app, 1, object : ServerRequest.Callback {
            override fun onComplete(requestCode: Int, isSuccess: Boolean, data: Bundle) {
                if (!isSuccess) Log.i(App.LOG_I, "unable to update profile name: ${data.getString(ServerRequest.ERROR_MESSAGE)}")
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
    }
}
