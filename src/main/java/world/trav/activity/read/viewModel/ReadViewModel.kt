/*
 * Serves a journal reader screen: it loads one journal and the reader's follow and love status for
 * it, and lets the user toggle both. loadJournal posts the fetched journal or its error through
 * the base class payload holders. loadJournalMeta copies repo results into followStatusJson and
 * loveStatusJson and posts them to LiveData that the UI observes. followJournal and loveJournal
 * read JournalActionCache to pick the direction, then update the cache and the posted status at
 * once. They also send a ServerRequest on the thread pool, and its callback reverses the change if
 * the server reports failure.
 */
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

/**
 * The type arguments fix what getPayload and getPayloadError carry: a MobileDiaryJson on success
 * and a Throwable on error.
 */
class ReadViewModel(private val app: Application) : AppViewModel<MobileDiaryJson, Throwable>(app) {

    /**
     * Assigned only in the success callback of loadJournal, so reading it before that response
     * arrives throws UninitializedPropertyAccessException.
     */
    private lateinit var journal : MobileDiaryJson
    private var journalCoverInfo: DiaryJson? = null

    /**
     * A single object that is reused for every follow status post, including the optimistic posts
     * and the rollback posts further down.
     */
    private var followStatusJson : MobileDiaryFollowStatusJson = MobileDiaryFollowStatusJson()

    private var followStatusHolder: MutableLiveData<MobileDiaryFollowStatusJson> = MutableLiveData()
    /**
     * Receives a fixed message string rather than the throwable when the follow status lookup
     * fails.
     */
    private var followStatusError: MutableLiveData<String> = MutableLiveData()

    private var loveStatusJson : MobileDiaryLoveStatusJson = MobileDiaryLoveStatusJson()

    private var loveStatusHolder: MutableLiveData<MobileDiaryLoveStatusJson> = MutableLiveData()
    private var loveStatusError: MutableLiveData<String> = MutableLiveData()
    private var authorHolder: MutableLiveData<DiaryJson.User> = MutableLiveData()

    /**
     * Local record of which journals the user has loved or followed; the toggle methods read it to
     * decide between love and unlove, or follow and unfollow.
     */
    private var journalActionCache = JournalActionCache.getInstance(app)

    /**
     * Both status objects start as not followed and not loved, with status "ok", until
     * loadJournalMeta or a toggle overwrites them.
     */
    init {
        followStatusJson.follow_status = 0
        followStatusJson.status = "ok"

        loveStatusJson.love_status = 0
        loveStatusJson.status = "ok"

        // Both status repos are set up with the current user profile here, before any load or
        // toggle call can reach their getInstance.
        val userProfile = UserProfile.getInstance(getApplication())
        FollowStatusRepo.init(userProfile)
        LoveStatusRepo.init(userProfile)
        AuthorRepo.init()
    }

    fun getApp() : Application = app

    fun loadJournal(journalId: String, invited: Boolean = false, visitorId: String? = null) {
        Log.i("load journal")
        // The arguments are passed straight to JournalRepo. postValue is used because the callback
        // may arrive off the main thread.
        JournalRepo.getInstance().getData(journalId, visitorId, invited, object :JournalDataSource.GetJournalCallback {
            override fun onResponse(journalJson: MobileDiaryJson) {
                journal = journalJson
                getPayload().postValue(journalJson)
            }

            override fun onErrorResponse(throwable: Throwable) {
                getPayloadError().postValue(throwable)
            }
        })
    }

    fun loadJournalMeta(jid: String) {
        UserProfile.getInstance(getApplication())
        // The follow and love lookups are independent requests, so their results can be posted in
        // either order.
        FollowStatusRepo.getInstance().get(jid, object : DataSourceBase.GetDataCallback<FollowStatus> {
            override fun onSuccess(responseData: FollowStatus) {
                Log.i("view_journal", "load follow status $responseData")
                // The same followStatusJson instance is updated and reposted every time, so
                // observers always receive one shared, mutable object.
                followStatusJson.follow_status = responseData.follow_status
                followStatusJson.status = responseData.status
                followStatusHolder.postValue(followStatusJson)
            }

            override fun onFailure(throwable: Throwable) {
                Log.i("view_journal", "unable to load follow status ${throwable.message}")
                followStatusError.postValue("Unable to retrieve follow status")
            }

        })

        LoveStatusRepo.getInstance().get(jid, object : DataSourceBase.GetDataCallback<LoveStatus> {
            override fun onSuccess(responseData: LoveStatus) {
                Log.i("view_journal", "load love status $responseData")
                // Like followStatusJson, loveStatusJson is a single instance that is mutated and
                // reposted.
                loveStatusJson.love_status = responseData.love_status
                loveStatusJson.status = responseData.status
                loveStatusHolder.postValue(loveStatusJson)
            }

            override fun onFailure(throwable: Throwable) {
                Log.i("view_journal", "unable to load love status ${throwable.message}")
                loveStatusError.postValue("Unable to retrieve love status")
            }
        })
    }

    val followStatus: LiveData<MobileDiaryFollowStatusJson> get() = followStatusHolder
    val loveStatus: LiveData<MobileDiaryLoveStatusJson> get() = loveStatusHolder
    val author: LiveData<DiaryJson.User> get() = authorHolder

    /**
     * Builds the endpoint from the profile id and journal id. For example, user 7 and journal abc
     * give api/m/user/7/diary/abc/follow, or follow_private when inviteFollow or invited is true.
     */
    fun subscribeJournal(jid: String, inviteFollow: Boolean, invited: Boolean) {
        val topic = CloudMessaging.Topic.getFollowDiaryTopic(jid)
        ServerRequest(app, 1, object : ServerRequest.Callback{
            override fun onComplete(requestId: Int, success: Boolean, data: Bundle) {
                // On failure this reverses the optimistic follow. The cache is reset only if the
                // callback bundle still holds diaryId, but the posted status drops back to 0
                // either way.
                if (!success) {
                    if (data.getString("diaryId") != null) {
                        JournalActionCache.getInstance(getApp())?.unfollowDiary(jid)
                    }

                    followStatusJson.follow_status = 0
                    followStatusHolder.postValue(followStatusJson)
                }
            }
        }).apply {
            val task = ServerRequest.Task()
            task.api = "api/m/user/${UserProfile.getInstance(app).id}/diary/$jid/follow"
            if (inviteFollow || invited) {
                task.api = "${task.api}_private"
            }

            val bundle  = Bundle()
            // The failure branch of the callback above checks for this diaryId before touching the
            // cache.
            bundle.putString("diaryId", jid)
            setDataBundle(bundle)
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTask work instead of
            // queuing on the serial default executor.
            this@apply.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        }

        // The push topic is subscribed immediately; it does not wait for the server result and is
        // not undone if the request fails.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
        Timber.d("subscribed to $topic")
    }

    /**
     * Mirror of subscribeJournal for the unfollow endpoint, which has no private variant. A failed
     * request restores follow_status 1.
     */
    private fun unSubscribeJournal(jid: String) {
        val topic = CloudMessaging.Topic.getFollowDiaryTopic(jid)
        ServerRequest(app, 1, object : ServerRequest.Callback{
            override fun onComplete(requestId: Int, success: Boolean, data: Bundle) {
                if (!success) {
                    if (data.getString("diaryId") != null) {
                        JournalActionCache.getInstance(getApp())?.followDiary(jid)
                    }
                    followStatusJson.follow_status = 1
                    followStatusHolder.postValue(followStatusJson)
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

        // As with subscribing, the topic change happens at once and is not reverted when the
        // server call fails.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        Log.i( "unsubscribed to $topic")
    }

    /**
     * Stores the cover data and publishes its user to the author LiveData.
     */
    fun setJournalCoverInfo(journalJson: DiaryJson) {
        journalCoverInfo = journalJson
        authorHolder.postValue(journalJson.user)
    }

    /**
     * The cache, not loveStatusJson, decides the direction. A journal absent from the cache is
     * loved: the cache is marked, status 1 is posted at once, and then the love request is sent.
     */
    fun loveJournal(jid: String) {
        if (!journalActionCache.getLoveDiary(jid)) {
            loveStatusJson.love_status = 1
            journalActionCache.loveDiary(jid)
            loveStatusHolder.postValue(loveStatusJson)
            ServerRequest(app, 1, object : ServerRequest.Callback{
                override fun onComplete(requestId: Int, success: Boolean, data: Bundle) {
                    if (!success) {
                        // The rollback here happens only when the bundle returns diaryId. Unlike
                        // the follow rollback, the posted status is not reset if diaryId is
                        // missing.
                        val diaryId = data.getString("diaryId")
                        if (diaryId != null) {
                            journalActionCache.unLoveDiary(diaryId)
                            loveStatusJson.love_status = 0
                            loveStatusHolder.postValue(loveStatusJson)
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
            // The unlove branch mirrors the love branch: it clears the cache and posts 0 first,
            // then restores 1 and the cache entry if the server call fails.
            loveStatusJson.love_status = 0
            journalActionCache.unLoveDiary(jid)
            loveStatusHolder.postValue(loveStatusJson)
            ServerRequest(app, 1, object : ServerRequest.Callback{
                override fun onComplete(requestId: Int, success: Boolean, data: Bundle) {
                    if (!success) {
                        val diaryId = data.getString("diaryId")
                        if (diaryId != null) {
                            journalActionCache.loveDiary(diaryId)
                            loveStatusJson.love_status = 1
                            loveStatusHolder.postValue(loveStatusJson)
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
     * The local action cache, not followStatusJson, decides the direction of the toggle. The UI
     * and cache are updated optimistically, and the request callbacks roll both back if the server
     * call fails.
     */
    fun followJournal(jid: String) {
        if (!journalActionCache.getFollowDiary(jid)) {
            // Both invite flags are false, so a toggle from this method always hits the public
            // follow endpoint.
            subscribeJournal(jid, false, false)
            followStatusJson.follow_status = 1
            followStatusHolder.postValue(followStatusJson)
            journalActionCache.followDiary(jid)
        } else {
            // unSubscribeJournal sends the unfollow request and leaves the topic; its failure
            // callback reposts follow_status 1 and marks the cache as followed again.
            unSubscribeJournal(jid)
            followStatusJson.follow_status = 0
            followStatusHolder.postValue(followStatusJson)
            journalActionCache.unfollowDiary(jid)
        }
    }
}
