/*
 * Holds the observable state of a journal screen: the journal, its follow and love status, the
 * author's profile, and separate error and snackbar-text streams, each exposed only as read-only
 * LiveData. loadJournal asks JournalRepo for the journal and posts either the result or the error.
 * loadJournalMeta starts three independent repo requests. It copies the follow and love records
 * into their json types, parses the author record with Gson, and turns any failure into a snackbar
 * message. The author lookup reads user_id from the journal already held, so it depends on
 * loadJournal having delivered first.
 */
package world.trav.activity.explore.journal.viewModel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

import cc.jalralix.trav.explore.diary.MobileDiaryFollowStatusJson
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.diary.MobileDiaryLoveStatusJson
import cc.jalralix.trav.explore.list.model.DiaryJson
import cc.jalralix.trav.profile.UserProfile

import com.google.gson.Gson

import world.trav.activity.explore.journal.repo.AuthorRepo
import world.trav.activity.explore.journal.repo.FollowStatusRepo
import world.trav.activity.explore.journal.repo.JournalDataSource
import world.trav.activity.explore.journal.repo.JournalRepo
import world.trav.activity.explore.journal.repo.LoveStatusRepo
import world.trav.activity.explore.journal.repo.local.Author
import world.trav.activity.explore.journal.repo.local.FollowStatus
import world.trav.activity.explore.journal.repo.local.LoveStatus
import world.trav.util.Log
import world.trav.util.repo.DataSourceBase

class JournalViewModel(application: Application) : AndroidViewModel(application) {

    private var journalData = MutableLiveData<MobileDiaryJson>()
    private var followStatusData = MutableLiveData<MobileDiaryFollowStatusJson>()
    private var loveStatusData = MutableLiveData<MobileDiaryLoveStatusJson>()
    private var userData = MutableLiveData<DiaryJson.User>()

    /**
     * The only error stream; metadata failures go to snackbarMessageData as text instead.
     */
    private var journalErrorData = MutableLiveData<Throwable>()
    private var snackbarMessageData = MutableLiveData<String>()

    fun getJournal(): LiveData<MobileDiaryJson> = journalData

    fun getJournalError(): LiveData<Throwable> = journalErrorData
    fun getSnackbarMessage(): LiveData<String> = snackbarMessageData
    fun getFollow(): LiveData<MobileDiaryFollowStatusJson> = followStatusData
    fun getLoveStatus(): LiveData<MobileDiaryLoveStatusJson> = loveStatusData
    fun getUserProfile(): LiveData<DiaryJson.User> = userData

    /**
     * The repos are initialised whenever a view model is created, before any load calls their
     * getInstance.
     */
    init {
        FollowStatusRepo.init(UserProfile.getInstance(getApplication()))
        LoveStatusRepo.init(UserProfile.getInstance(getApplication()))
        AuthorRepo.init()
    }

    /**
     * inviteFollow and vid are passed through to JournalRepo unchanged; their defaults are false
     * and null.
     */
    fun loadJournal(did: String, inviteFollow: Boolean = false, vid: String? = null) {
        Log.i(TAG, "load journal")
        val journalRepo = JournalRepo.getInstance()
        journalRepo.getData(did, vid, inviteFollow, object :
            JournalDataSource.GetJournalCallback {
            override fun onResponse(journal: MobileDiaryJson) {
                // postValue may be called from any thread; observers get the value on the main
                // thread, and if several posts arrive before delivery only the last is kept.
                journalData.postValue(journal)
            }

            override fun onErrorResponse(throwable: Throwable) {
                journalErrorData.postValue(throwable)
            }
        })
    }

    fun loadJournalMeta(did: String) {
        Log.i(TAG, "load journal meta")
        UserProfile.getInstance(getApplication())
        FollowStatusRepo.getInstance().get(did, object : DataSourceBase.GetDataCallback<FollowStatus> {
            override fun onSuccess(data: FollowStatus) {
                Log.i(TAG, "load follow status " + data.toString())
                // Only follow_status and status are copied from the stored record into the json
                // object observers receive.
                val json = MobileDiaryFollowStatusJson()
                json.follow_status = data.follow_status
                json.status = data.status

                followStatusData.postValue(json)
            }

            override fun onFailure(throwable: Throwable) {
                Log.i(TAG, "unable to load follow status " + throwable.message)
                // Follow, love and author failures all share this one stream, so a later message
                // can replace an earlier one before observers read it.
                snackbarMessageData.postValue("Unable to retrieve follow status")
            }
        })

        LoveStatusRepo.getInstance().get(did, object : DataSourceBase.GetDataCallback<LoveStatus> {
            override fun onSuccess(data: LoveStatus) {
                Log.i(TAG, "load love status " + data.toString())
                val json = MobileDiaryLoveStatusJson()
                json.love_status = data.love_status
                json.status = data.status

                loveStatusData.postValue(json)
            }

            override fun onFailure(throwable: Throwable) {
                Log.i(TAG, "unable to load love status " + throwable.message)
                snackbarMessageData.postValue("Unable to retrieve love status")
            }
        })

        // If no journal has been set yet, value is null and the argument becomes the string
        // "null". Because postValue is delivered asynchronously, a journal posted just before this
        // call may not be visible yet.
        AuthorRepo.getInstance().get(journalData.value?.user_id.toString(), object :
            DataSourceBase.GetDataCallback<Author> {
            override fun onSuccess(data: Author) {
                Log.i(TAG, "load user " + data.toString())
                // The author record stores the user as a json string, and Gson rebuilds the
                // DiaryJson.User from it.
                val user = Gson().fromJson<DiaryJson.User>(data.json, DiaryJson.User::class.java)
                userData.postValue(user)
            }

            override fun onFailure(throwable: Throwable) {
                Log.i(TAG, "unable to load traveller " + throwable.message)
                snackbarMessageData.postValue("Unable to load traveller")
            }
        })

    }

    companion object {
        /**
         * Log tag shared by every message in this view model.
         */
        private const val TAG = "view_journal"
    }
}
