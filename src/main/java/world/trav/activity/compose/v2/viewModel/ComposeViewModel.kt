/*
 * Backs the journal compose screen. It loads a local Diary into the inherited payload LiveData,
 * saves journal and page edits, uploads the diary, reads back the server copy and deletes the
 * journal. Each publish path reads payload.value, so load must have posted a Diary first. Every
 * async result is posted to a private MutableLiveData and exposed through a read-only LiveData
 * property. Observers reset a result by calling the matching clear method, which posts null. The
 * plain flags publishable, journalChange and addedNewEntry have no LiveData, so callers must read
 * them directly.
 */
package world.trav.activity.compose.v2.viewModel

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.AsyncTask
import android.os.Bundle

import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.app.AutoUploader
import cc.jalralix.trav.app.CloudMessaging
import cc.jalralix.trav.app.ImageCacher
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.page.Page
import cc.jalralix.trav.page.PageWriter
import cc.jalralix.trav.pageList.ServerDiaryReader
import cc.jalralix.trav.pageList.WebDiary
import cc.jalralix.trav.profile.UserProfile
import cc.jalralix.trav.settings.AppSettings

import com.google.firebase.messaging.FirebaseMessaging

import world.trav.App
import world.trav.repo.journal.JournalPublisher
import world.trav.repo.journal.JournalReader
import world.trav.repo.journal.JournalWriter
import world.trav.uicomponent.base.AppViewModel
import world.trav.util.Log
import world.trav.util.Uri
import world.trav.util.executor.AppExecutors

class ComposeViewModel(val app: Application) : AppViewModel<Diary, String>(app) {

    /**
     * Holds the most recent server copy. Both readWebJournal and readWebJournalForInvite overwrite
     * it, so the last successful read wins.
     */
    var webJournal: WebDiary? = null
        private set
    /**
     * Set to true by saveJournal and savePage. Only publish() resets it to false; the invite and
     * delete publishes leave it unchanged.
     */
    var publishable: Boolean = false
        private set
    /**
     * The private setter is only ever called with true, from the two save methods and the public
     * setJournalChanged().
     */
    var journalChange: Boolean = false
        private set
    /**
     * Holds true or false after publish() completes, and null after clearPublishState.
     */
    internal val publishResult = MutableLiveData<Boolean>()
    private val webJournalHolder = MutableLiveData<WebDiary>()
    private val webJournalHolderError = MutableLiveData<String>()
    internal var publishForInviteResult = MutableLiveData<Boolean>()
    private val webJournalForInviteHolder = MutableLiveData<WebDiary>()
    private val webJournalErrorForInviteHolder = MutableLiveData<String>()
    /**
     * Has the same name as the publishForDelete() method, which posts its upload outcome here.
     */
    internal var publishForDelete = MutableLiveData<Boolean>()
    private var deleteJournalResult = MutableLiveData<Boolean>()
    private var addedNewEntry = false

    /**
     * Set by load and then passed to ServerDiaryReader. A server read made before load passes
     * null.
     */
    internal var journalId: String? = null

    fun load(id: String) {
        journalId = id
        AppExecutors.getInstance().diskIO().execute { JournalReader.read(journalId!!, app, object : JournalReader.Callback {

            override fun onSucess(data: Diary) {
                // A Diary with a null status is given "public", so observers of payload never see
                // a null status.
                data.status = if (data.status == null) "public" else data.status
                // postValue is required here because this callback runs on the disk executor, not
                // on the main thread.
                payload.postValue(data)
            }

            override fun onError(error: String) {
                payloadError.postValue(error)
            }
        }) }
    }

    fun readWebJournal() {

        val reader = ServerDiaryReader(app, journalId,
                object : ServerDiaryReader.Callback {
                    // The errors bundle is ignored. Any null diary is reported only as an empty
                    // error string.
                    override fun onPostRead(diary: WebDiary?, errors: Bundle?) {
                        if (diary != null) {
                            webJournal = diary
                            webJournalHolder.postValue(diary)

                            //establish contact with firebase
                            val topic = CloudMessaging.Topic.getDiaryTopic(diary.diaryId)
                            // UserProfile records each subscribed topic, so each diary topic is
                            // subscribed to once, not on every read.
                            if (!UserProfile.getInstance(app).hasSubscribedToFirebase(topic)) {
                                Log.i("subscribing firebase topic $topic")
                                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                                UserProfile.getInstance(app).subscribedToFirebase(topic)
                            }

                        } else {
                            webJournalHolderError.postValue("")
                        }

                    }
                })

        // Gives the reader a fresh, empty Bundle before it runs.
        reader.data2 = Bundle()
        // Runs on the shared thread pool, so this read can overlap other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        reader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Same read as readWebJournal, but it posts to the invite holders so the invite flow's
     * observers don't fire the main screen's observers.
     */
    fun readWebJournalForInvite() {

        val reader = ServerDiaryReader(app, journalId,
                object : ServerDiaryReader.Callback {
                    override fun onPostRead(diary: WebDiary?, errors: Bundle?) {
                        if (diary != null) {
                            webJournal = diary
                            webJournalForInviteHolder.postValue(diary)

                            //establish contact with firebase
                            val topic = CloudMessaging.Topic.getDiaryTopic(diary.diaryId)
                            if (!UserProfile.getInstance(app).hasSubscribedToFirebase(topic)) {
                                Log.i("subscribing firebase topic $topic")
                                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                                UserProfile.getInstance(app).subscribedToFirebase(topic)
                            }

                        } else {
                            webJournalErrorForInviteHolder.postValue("")
                        }

                    }
                })

        reader.data2 = Bundle()
        reader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Posts null, so observers of webJournalForInvite must handle a null value.
     */
    fun clearWebJournalForInvite() = webJournalForInviteHolder.postValue(null)

    fun publish() {
        // If no Diary has been loaded yet, nothing runs and publishResult never receives a value.
        payload.value?.let {
            AppExecutors.getInstance().networkIO().execute {
                JournalPublisher.publish(app, it, AppSettings.getInstance(app),
                        object : JournalPublisher.Callback {
                            override fun onComplete(status: AutoUploader.UploadStatus) {
                                // Only STATUS_COMPLETE_WITHOUT_ERROR counts as success. On
                                // success, readWebJournal is started before true is posted, which
                                // refreshes webJournal and the topic subscription.
                                if (status.status == AutoUploader.UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR) {
                                    readWebJournal()
                                    publishResult.postValue(true)
                                } else {
                                    publishResult.postValue(false)
                                }

                                // Cleared whether the upload succeeded or failed.
                                publishable = false
                            }


                            // The publisher waits until no upload job is pending; a job scheduled
                            // meanwhile (by another publish that has just ended) is cancelled, so
                            // the wait ends. The publisher schedules it again when done.
                            override fun waitForSchedulerToReady() = App.cancelUploadDiaryJob(app)
                        })
            }
        }
    }

    fun publishForInvite() {
        payload.value?.let {
            AppExecutors.getInstance().networkIO().execute {
                JournalPublisher.publish(app, it, AppSettings.getInstance(app),
                        object : JournalPublisher.Callback {
                            override fun onComplete(status: AutoUploader.UploadStatus) {
                                if (status.status == AutoUploader.UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR) {
                                    // On success, refreshes the server copy through the invite
                                    // holders instead of the main ones.
                                    readWebJournalForInvite()
                                    publishForInviteResult.postValue(true)
                                } else {
                                    publishForInviteResult.postValue(false)
                                }
                            }


                            override fun waitForSchedulerToReady() = App.cancelUploadDiaryJob(app)
                        })
            }
        }
    }

    /**
     * Called from deleteJournal after the local removal succeeds. It uploads whatever payload
     * still holds and does not read the server copy back.
     */
    fun publishForDelete(){
        payload.value?.let {
            AppExecutors.getInstance().networkIO().execute {
                JournalPublisher.publish(app, it, AppSettings.getInstance(app),
                        object : JournalPublisher.Callback {
                            override fun onComplete(status: AutoUploader.UploadStatus) {
                                if (status.status == AutoUploader.UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR) {
                                    publishForDelete.postValue(true)
                                } else {
                                    publishForDelete.postValue(false)
                                }
                            }


                            override fun waitForSchedulerToReady() = App.cancelUploadDiaryJob(app)
                        })
            }
        }
    }

    fun clearPublishState() = publishResult.postValue(null)

    /**
     * Read-only view of publishResult. It carries null after clearPublishState.
     */
    val publish: LiveData<Boolean> get() = publishResult

    fun clearPublishForInviteState() = publishForInviteResult.postValue(null)

    val publishForInvite: LiveData<Boolean> get() = publishForInviteResult

    val readWebJournal: LiveData<WebDiary> get() = webJournalHolder

    val readWebJournalError: LiveData<String> get() = webJournalHolderError

    val webJournalForInvite: LiveData<WebDiary> get() = webJournalForInviteHolder

    val webJournalForInviteError: LiveData<String> get() = webJournalErrorForInviteHolder

    /**
     * Starts an ImageCacher worker with the diary id and the file path of the cover. The request
     * code is 1 and the outcome is ignored.
     */
    fun cacheJournalCover(journal: Diary) {
        val worker = ImageCacher.Worker(app)
        val params = Bundle()
        params.putString("diaryId", journal.id)
        params.putString("path", Uri.getPath(journal.coverUri))
        val param = AppAsyncTask.Param.newInstance(1, params, object : AppAsyncTask.Callback {
            override fun onPostTask(requestCode: Int, success: Boolean, errorBundle: Bundle?) {}
        })

        worker.execute(param)
    }

    /**
     * The write is only queued, and both flags are set at once. They are therefore true even
     * before the write finishes, or if it fails, because both callbacks are empty.
     */
    fun saveJournal(journal: Diary) {

        AppExecutors.getInstance().diskIO().execute { JournalWriter.write(app, journal, object : JournalWriter.Callback {
            override fun onSuccess() {}
            override fun onError(message: String) {}
        }) }

        setpublishable(true)
        setJournalChanged(true)
    }

    /**
     * PageWriter runs through its own execute(), and its result is ignored. The flags are set
     * right away, as in saveJournal.
     */
    fun savePage(page: Page) {
        PageWriter(app, page, object : PageWriter.Callback {
            override fun onPostWrite(success: Boolean?) {
            }
        }).execute()

        setpublishable(true)
        setJournalChanged(true)
    }

    private fun setpublishable(publishable: Boolean) {
        this.publishable = publishable
    }

    /**
     * A public no-argument overload so callers can mark the journal changed. It cannot set the
     * flag back to false.
     */
    fun setJournalChanged() = setJournalChanged(true)

    private fun setJournalChanged(journalChange: Boolean) {
        this.journalChange = journalChange
    }
    /**
     * Removes the local journal on the disk executor. On success it posts true to deleteJournal
     * and then calls publishForDelete, whose result arrives separately on the publishForDelete
     * LiveData.
     */
    fun deleteJournal(journal: Diary){
        AppExecutors.getInstance().diskIO().execute { JournalWriter.remove(app,journal, object : JournalWriter.Callback{
            override fun onSuccess() {
                deleteJournalResult.postValue(true)
                publishForDelete()
            }

            override fun onError(message: String) {
                deleteJournalResult.postValue(false)
            }

        }) }
    }

    /**
     * Carries true or false from deleteJournal, and null after clearDeleteJournalState.
     */
    val deleteJournal: LiveData<Boolean> get() = deleteJournalResult

    fun clearDeleteJournalState() = deleteJournalResult.postValue(null)

    /**
     * A plain flag with no LiveData, so callers must poll it with stateAddedNewEntry.
     */
    fun setStateAddedNewEntry(){
        addedNewEntry = true
    }

    /**
     * Read-only view of the flag set by setStateAddedNewEntry and reset by
     * clearStateAddedNewEntry.
     */
    val stateAddedNewEntry: Boolean get() = addedNewEntry

    fun clearStateAddedNewEntry(){
        addedNewEntry = false
    }

}
