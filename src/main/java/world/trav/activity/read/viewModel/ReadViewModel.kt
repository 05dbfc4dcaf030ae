package world.trav.activity.read.viewModel

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.AsyncTask
import android.os.Bundle

import cc.jalralix.trav.app.CloudMessaging
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.explore.diary.MobileDiaryFollowStatusJson
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.diary.MobileDiaryLoveStatusJson
import cc.jalralix.trav.explore.list.model.DiaryJson
import cc.jalralix.trav.profile.JournalActionCache
import cc.jalralix.trav.profile.UserProfile

import com.google.firebase.messaging.FirebaseMessaging

import timber.log.Timber

import world.trav.activity.explore.journal.repo.AuthorRepo
import world.trav.activity.explore.journal.repo.FollowStatusRepo
import world.trav.activity.explore.journal.repo.JournalDataSource
import world.trav.activity.explore.journal.repo.JournalRepo
import world.trav.activity.explore.journal.repo.LoveStatusRepo
import world.trav.activity.explore.journal.repo.local.FollowStatus
import world.trav.activity.explore.journal.repo.local.LoveStatus
import world.trav.uicomponent.base.AppViewModel
import world.trav.util.Log
import world.trav.util.repo.DataSourceBase

class ReadViewModel(private val app: Application) : AppViewModel<MobileDiaryJson, Throwable>(app) {

    private lateinit var journal : MobileDiaryJson
    private var journalCoverInfo: DiaryJson? = null

    private var followStatus : MobileDiaryFollowStatusJson = MobileDiaryFollowStatusJson()

    private var followStatusHolder: MutableLiveData<MobileDiaryFollowStatusJson> = MutableLiveData()
    private var followStatusError: MutableLiveData<String> = MutableLiveData()

    private var loveStatus : MobileDiaryLoveStatusJson = MobileDiaryLoveStatusJson()

    private var loveStatusHolder: MutableLiveData<MobileDiaryLoveStatusJson> = MutableLiveData()
    private var loveStatusError: MutableLiveData<String> = MutableLiveData()
    private var author: MutableLiveData<DiaryJson.User> = MutableLiveData()

    private var journalActionCache = JournalActionCache.getInstance(app)

    /**
     * Defaults of 0 and "ok" mean a status posted before any server reply still reads as "not
     * followed / not loved" rather than empty. The repos are initialised here because
     * loadJournalMeta calls their getInstance.
     */
    init {
        followStatus.follow_status = 0
        followStatus.status = "ok"

        loveStatus.love_status = 0
        loveStatus.status = "ok"

        val userProfile = UserProfile.getInstance(getApplication())
        FollowStatusRepo.init(userProfile)
        LoveStatusRepo.init(userProfile)
        AuthorRepo.init()
    }

    fun getApp() : Application = app

    /**
     * Stores the journal before posting it, so anything that reads journal after an observer fires
     * sees the same object.
     */
    fun loadJournal(did: String, inviteFollow: Boolean = false, vid: String? = null) {
        Log.i("load journal")
        JournalRepo.getInstance().getData(did, vid, inviteFollow, object :JournalDataSource.GetJournalCallback {
            override fun onResponse(journalJson: MobileDiaryJson) {
                journal = journalJson
                getPayload().postValue(journalJson)
            }

            override fun onErrorResponse(throwable: Throwable) {
                getPayloadError().postValue(throwable)
            }
        })
    }

    /**
     * Follow and love status are fetched independently and may arrive in either order. Each
     * failure posts a fixed message to its own error LiveData, and the other result is unaffected.
     */
    fun loadJournalMeta(jid: String) {
        UserProfile.getInstance(getApplication())
        FollowStatusRepo.getInstance().get(jid, object : DataSourceBase.GetDataCallback<FollowStatus> {
            override fun onSuccess(responseData: FollowStatus) {
                Log.i("view_journal", "load follow status $responseData")
                // The same followStatus instance is updated and reposted every time, so observers
                // always receive one shared, mutable object.
                followStatus.follow_status = responseData.follow_status
                followStatus.status = responseData.status
                followStatusHolder.postValue(followStatus)
            }

            override fun onFailure(throwable: Throwable) {
                Log.i("view_journal", "unable to load follow status ${throwable.message}")
                followStatusError.postValue("Unable to retrieve follow status")
            }

        })

        LoveStatusRepo.getInstance().get(jid, object : DataSourceBase.GetDataCallback<LoveStatus> {
            override fun onSuccess(responseData: LoveStatus) {
                Log.i("view_journal", "load love status $responseData")
                // Like followStatus, loveStatus is a single instance that is mutated and reposted.
                loveStatus.love_status = responseData.love_status
                loveStatus.status = responseData.status
                loveStatusHolder.postValue(loveStatus)
            }

            override fun onFailure(throwable: Throwable) {
                Log.i("view_journal", "unable to load love status ${throwable.message}")
                loveStatusError.postValue("Unable to retrieve love status")
            }
        })
    }

    fun getFollowStatus() : LiveData<MobileDiaryFollowStatusJson> = followStatusHolder
    fun getLoveStatus() : LiveData<MobileDiaryLoveStatusJson> = loveStatusHolder
    fun getAuthor(): LiveData<DiaryJson.User> = author

    /**
     * Either invite flag sends the request to the private endpoint, for example
     * "api/m/user/42/diary/abc/follow_private" instead of ".../follow". The push topic
     * subscription runs right away and does not wait for the server reply.
     */
    fun subscribeJournal(jid: String, inviteFollow: Boolean, invited: Boolean) {
        val topic = CloudMessaging.Topic.getFollowDiaryTopic(jid)
        ServerRequest(app, 1, object : ServerRequest.Callback{
            override fun onComplete(requestId: Int, success: Boolean, data: Bundle) {
                // On failure the cache is reverted only if the bundle still carries the diaryId,
                // but follow_status is reset to 0 either way.
                if (!success) {
                    if (data.getString("diaryId") != null) {
                        JournalActionCache.getInstance(getApp())?.unfollowDiary(jid)
                    }

                    followStatus.follow_status = 0
                    followStatusHolder.postValue(followStatus)
                }
            }
        }).apply {
            val task = ServerRequest.Task()
            task.api = "api/m/user/${UserProfile.getInstance(app).id}/diary/$jid/follow"
            if (inviteFollow || invited) {
                task.api = "${task.api}_private"
            }

            val bundle  = Bundle()
            bundle.putString("diaryId", jid)
            setDataBundle(bundle)
            this@apply.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        }

        FirebaseMessaging.getInstance().subscribeToTopic(topic)
        Timber.d("subscribed to $topic")
    }

    private fun unSubscribeJournal(jid: String) {
        val topic = CloudMessaging.Topic.getFollowDiaryTopic(jid)
        ServerRequest(app, 1, object : ServerRequest.Callback{
            override fun onComplete(requestId: Int, success: Boolean, data: Bundle) {
                // Mirror of subscribeJournal: a failed unfollow puts the diary back to followed,
                // in both the cache and the posted status.
                if (!success) {
                    if (data.getString("diaryId") != null) {
                        JournalActionCache.getInstance(getApp())?.followDiary(jid)
                    }
                    followStatus.follow_status = 1
                    followStatusHolder.postValue(followStatus)
                }
            }
        }).apply {
            val task = ServerRequest.Task()
            task.api = "api/m/user/${UserProfile.getInstance(app).id}/diary/$jid/unfollow"

            val bundle  = Bundle()
            bundle.putString("diaryId", jid)
            setDataBundle(bundle)
            this@apply.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        }

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        Log.i( "unsubscribed to $topic")
    }

    /**
     * The author comes from the cover info, not from loadJournal, so getAuthor stays empty until
     * this is called.
     */
    fun setJournalCoverInfo(journalJson: DiaryJson) {
        journalCoverInfo = journalJson
        author.postValue(journalJson.user)
    }

    /**
     * The cached love flag picks the direction. State is flipped and posted before the request, so
     * the UI responds at once. A failure flips it back, but only when the bundle returns a
     * diaryId.
     */
    fun loveJournal(jid: String) {
        if (!journalActionCache.getLoveDiary(jid)) {
            loveStatus.love_status = 1
            journalActionCache.loveDiary(jid)
            loveStatusHolder.postValue(loveStatus)
            ServerRequest(app, 1, object : ServerRequest.Callback{
                override fun onComplete(requestId: Int, success: Boolean, data: Bundle) {
                    if (!success) {
                        val diaryId = data.getString("diaryId")
                        if (diaryId != null) {
                            journalActionCache.unLoveDiary(diaryId)
                            loveStatus.love_status = 0
                            loveStatusHolder.postValue(loveStatus)
                        }
                    }
                }
            }).apply {
                val task = ServerRequest.Task()
                val userProfile = UserProfile.getInstance(app)
                task.api = "api/m/user/${userProfile.id}/diary/$jid/love"

                val bundle  = Bundle()
                bundle.putString("diaryId", jid)
                setDataBundle(bundle)
                this@apply.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
            }
        } else {
            loveStatus.love_status = 0
            journalActionCache.unLoveDiary(jid)
            loveStatusHolder.postValue(loveStatus)
            ServerRequest(app, 1, object : ServerRequest.Callback{
                override fun onComplete(requestId: Int, success: Boolean, data: Bundle) {
                    if (!success) {
                        val diaryId = data.getString("diaryId")
                        if (diaryId != null) {
                            journalActionCache.loveDiary(diaryId)
                            loveStatus.love_status = 1
                            loveStatusHolder.postValue(loveStatus)
                        }
                    }
                }
            }).apply {
                val task = ServerRequest.Task()
                val userProfile = UserProfile.getInstance(app)
                task.api = "api/m/user/${userProfile.id}/diary/$jid/unlove"

                val bundle  = Bundle()
                bundle.putString("diaryId", jid)
                setDataBundle(bundle)
                this@apply.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
            }
        }
    }

    /**
     * The local action cache, not followStatus, decides the direction of the toggle. The UI and
     * cache are updated optimistically, and the request callbacks roll both back if the server
     * call fails.
     */
    fun followJournal(jid: String) {
        if (!journalActionCache.getFollowDiary(jid)) {
            subscribeJournal(jid, false, false)
            followStatus.follow_status = 1
            followStatusHolder.postValue(followStatus)
            journalActionCache.followDiary(jid)
        } else {
            unSubscribeJournal(jid)
            followStatus.follow_status = 0
            followStatusHolder.postValue(followStatus)
            journalActionCache.unfollowDiary(jid)
        }
    }
}
