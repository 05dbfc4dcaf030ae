/*
 * Backs the screen that lists the user's journals and holds UI state that must outlive the view: a
 * reload flag, the saved list position, a scroll-to-bottom flag and a newly added journal.
 * loadMyJournals reads the diaries on a background executor and posts the array to the inherited
 * payload, or posts to payloadError. Reading profile returns the cached UserProfile at once. If
 * the local profile image is missing, it also starts a reload, whose result arrives later through
 * userProfile.
 */
package world.trav.activity.myJournals.viewModel

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable

import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.diary.DiariesReader
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.profile.ProfileLoader
import cc.jalralix.trav.profile.UserProfile

import java.io.File

import world.trav.uicomponent.base.AppViewModel

class MyJournalViewModel(val app: Application) : AppViewModel<Array<Diary>, String>(app) {

    /**
     * Set and cleared only by callers; nothing in this class acts on it beyond reporting it
     * through scrollToBottom().
     */
    private var scrollToBottom = false

    private val newJournalHolder: MutableLiveData<Diary> = MutableLiveData()

    var recyclerViewState: Parcelable? = null
        private set

    /**
     * Starts true so the first visit loads. loadMyJournals clears it and setToLoad re-arms it.
     */
    private var toLoad: Boolean = true

    fun toLoad(): Boolean {
        return toLoad
    }

    fun setToLoad() {
        toLoad = true
    }

    fun saveRecyclerViewState(state: Parcelable) {
        recyclerViewState = state
    }

    private val userProfileHolder: MutableLiveData<UserProfile> = MutableLiveData()

    val profile: UserProfile?
        get() {

            val profile = UserProfile.getInstance(app)

            profile?.let {

                // A null image path is treated as an empty path and goes through the same
                // existence check.
                val localFilePath = it.localProfileImage ?: ""

                if (!File(localFilePath).exists()) {

                    val profileLoader = ProfileLoader(app, object : ProfileLoader.Callback {

                        override fun onPostLoad(success: Boolean, data: Bundle?) {
                            if (success) {
                                // The instance is read again instead of using the returned bundle.
                                // postValue may be called from any thread.
                                userProfileHolder.postValue(UserProfile.getInstance(app))
                            }
                        }
                    })

                    profileLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, it.id)
                }

            }

            // Returns the cached profile at once. A refreshed profile arrives later through
            // userProfile, and only if the load succeeds.
            return UserProfile.getInstance(app)
        }

    val userProfile: LiveData<UserProfile>
        get() = userProfileHolder

    fun loadMyJournals() {

        val diariesReader = DiariesReader(app)

        // List them in reverse order
        val bundle = Bundle()
        bundle.putBoolean("reverse", true)

        val param = AppAsyncTask.Param.newInstance(1, bundle, object: AppAsyncTask.Callback {

            override fun onPostTask(taskId: Int, success: Boolean, data: Bundle?) {
                // When data is null, neither payload nor payloadError is posted, so observers see
                // no change.
                data?.let {

                    val diariesParcelable = it.getParcelableArrayList<Parcelable>(DiariesReader.DIARIES)

                    if (diariesParcelable != null) {
                        // Each element is cast to Diary, so any other Parcelable in the list
                        // throws ClassCastException.
                        payload.postValue(diariesParcelable.map { it as Diary }.toTypedArray())
                    } else {
                        payloadError.postValue("error")
                    }
                }
            }
        })

        diariesReader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param)

        // Cleared as soon as the task starts, not when it finishes, so toLoad() already returns
        // false while loading is still in progress.
        toLoad = false
    }

    fun setNewAddedJournal(journal: Diary) {
        newJournalHolder.postValue(journal)
    }

    fun clearNewAddedJournal() {
        // Observers receive null and must treat it as "nothing new".
        newJournalHolder.postValue(null)
    }

    val newAddedJournal: LiveData<Diary>
        get() = newJournalHolder

    fun setScrollToBottom() {
        scrollToBottom = true
    }

    fun clearScrollToBottom() {
        scrollToBottom = false
    }

    fun scrollToBottom(): Boolean {
        return scrollToBottom
    }
}
