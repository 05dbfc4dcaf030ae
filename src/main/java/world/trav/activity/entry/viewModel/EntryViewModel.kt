/*
 * Holds one diary page draft while the user composes it, and saves it into a loaded journal. Any
 * setter or getter creates the draft on first use, stamped with the current time. Content edits
 * are published through page, and date or location edits through pageInfo; both carry the same
 * draft object. readJournal loads the target Diary on the disk executor into journal, and it must
 * finish before writeJournal, which hands the draft to EntrySaveTask and reports the outcome
 * through writeJournalState.
 */
package world.trav.activity.entry.viewModel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.Bundle

import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.entry.EntrySaveTask
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.page.Date
import cc.jalralix.trav.page.Page
import cc.jalralix.trav.util.Util

import java.util.Calendar

import world.trav.repo.journal.JournalReader
import world.trav.util.Log
import world.trav.util.executor.AppExecutors

class EntryViewModel(val app: Application) : AndroidViewModel(app) {

    /**
     * PageState changes from EMPTY to FILLED on the first edit, and returns to EMPTY only through
     * resetPage.
     */
    enum class PageState {EMPTY, FILLED }
    enum class WriteState {WRITING, DONE, ERROR}

    private val pageHolder = MutableLiveData<Page>()
    private var pageInfoHolder = MutableLiveData<Page>()
    private var pageStateHolder = MutableLiveData<PageState>()
    private var writeJournalStateHolder = MutableLiveData<WriteState>()

    /**
     * Filled only by readJournal; writeJournal reads its current value, so a write attempted
     * before loading finishes reports ERROR.
     */
    internal var journal = MutableLiveData<Diary>()

    /**
     * Stays null until the first accessor or mutator call, or again after resetPage.
     */
    private var draft: Page? = null
    private var state: PageState = PageState.EMPTY

    /**
     * Posts the initial EMPTY state so that observers get a value before any edit.
     */
    init {
        pageStateHolder.postValue(state)
    }

    val page: LiveData<Page> get() = pageHolder
    val pageInfo: LiveData<Page> get() = pageInfoHolder
    val pageState: LiveData<PageState> get() = pageStateHolder

    private fun instantiatePage(){
        val page = Page.newInstance(0)
        page.creationDate = Date.newDate(Date())
        this.draft = page
    }

    fun setPageDate(c: Calendar) {
        // For example, calling this on a fresh model first creates a draft dated now, then
        // replaces that date with c.time and posts the draft, and pageState moves from EMPTY to
        // FILLED.
        if(draft == null) instantiatePage()
        draft?.let { page ->
            page.creationDate = Date.newDate(c.time)
            Log.i("set page date")
            pageInfoHolder.postValue(page)
        }

        updateState()
    }

    /**
     * The getters also create a draft, but they skip updateState, so only reading the date or
     * location leaves pageState at EMPTY.
     */
    fun getPageDate(): Date {
        if(draft == null) instantiatePage()
        return  draft!!.creationDate
    }

    fun getPageLocation(): Location? {
        if(draft == null) instantiatePage()
        return draft!!.location
    }

    fun setPageLocation(location: Location?) {
        if(draft == null) instantiatePage()
        draft?.let { page ->
            page.location = location
            pageInfoHolder.postValue(page)
        }

        updateState()
    }

    /**
     * Each string is turned into a Uri by Util.Uri.getUri, and the whole array is added as a
     * single item.
     */
    fun addPhotoItem(data: Array<String>) {

        if(draft == null) instantiatePage()

        draft?.let { page ->
            page.addItem(data.asList().map { Util.Uri.getUri(it) }.toTypedArray())
            pageHolder.postValue(page)
        }

        updateState()
    }

    fun addTextItem(text: String) {
        if(draft == null) instantiatePage()
        draft?.let { page ->
            page.addItem(text)
            pageHolder.postValue(page)
        }

        updateState()
    }

    /**
     * setValue runs synchronously and must be called on the main thread; observers of page and
     * pageInfo receive null.
     */
    fun resetPage() {
        draft = null
        pageHolder.setValue(draft)
        pageInfoHolder.setValue(draft)

        state = PageState.EMPTY
        pageStateHolder.postValue(state)
    }

    /**
     * The read runs on the disk IO executor and the result reaches observers through postValue; a
     * read error is only logged and leaves journal unchanged.
     */
    fun readJournal(id: String) {

        AppExecutors.getInstance().diskIO().execute(object : Runnable{
            override fun run() {
                JournalReader.read(id, app, object : JournalReader.Callback {
                    override fun onError(error: String) {
                        Log.wtf("error reading journal")
                    }

                    override fun onSucess(data: Diary) {
                        Log.i("loaded data "+data.id)
                        journal.postValue(data)
                    }

                })
            }
        })


    }

    fun getJournal(): LiveData<Diary> = journal


    /**
     * Before saving, it links the draft to the loaded diary by id, then passes the diary and a
     * one-page list under the keys "diary" and "pages", with task id 1.
     */
    fun writeJournal() {

        if(journal.value == null) {
            writeJournalStateHolder.postValue(WriteState.ERROR)
            return
        }

        if(draft == null){
            writeJournalStateHolder.postValue(WriteState.ERROR)
            return
        }

        draft?.let {
            it.diaryId = journal.value!!.id
            val task = EntrySaveTask(app)
            val extra = Bundle()
            extra.putParcelable("diary", journal.value)
            extra.putParcelableArrayList("pages", arrayListOf(it))
            task.execute(AppAsyncTask.Param.newInstance(1, extra, object : AppAsyncTask.Callback{
                override fun onPostTask(taskId: Int, success: Boolean, bundle: Bundle?) {
                    if(!success) writeJournalStateHolder.postValue(WriteState.ERROR)
                    else writeJournalStateHolder.postValue(WriteState.DONE)
                }
            }))
        }
    }

    val writeJournalState: LiveData<WriteState> get() = writeJournalStateHolder

    /**
     * The state is posted only on the EMPTY to FILLED transition, so later edits do not emit it
     * again.
     */
    private fun updateState() {

        if(state == PageState.EMPTY ) {
            state = PageState.FILLED
            pageStateHolder.postValue(state)
        }

    }

}
