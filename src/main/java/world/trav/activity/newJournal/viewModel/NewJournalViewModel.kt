/*
 * Collects the fields of a new journal, checks that they are filled, and saves them as a Diary in
 * the background. The screen sets the cover, title, description and audience, calls validate, then
 * calls create. The written diary or an error message comes back through the two LiveData objects
 * returned by getCreatedJournal and getJournalError.
 */
package world.trav.activity.newJournal.viewModel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.net.Uri

import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.page.Date
import cc.jalralix.trav.profile.UserProfile

import world.trav.repo.journal.JournalWriter
import world.trav.util.executor.AppExecutors

class NewJournalViewModel(val app:Application):AndroidViewModel(app) {

    private var coverUri:Uri? = null
    private var title:String? = null
    private var description:String? = null
    private var visibility:String? = null

    /**
     * Both are posted to from a background thread, and the getters below hand them out only as
     * read-only LiveData.
     */
    internal var journal = MutableLiveData<Diary>()
    internal var journalError = MutableLiveData<String>()

    fun getCover():Uri?{
        return this.coverUri
    }

    fun setCover(uri:Uri){
        this.coverUri = uri
    }

    fun setTitle(title:String){
        this.title = title
    }

    fun setDescription(description:String){
        this.description = description
    }

    var audience:String?
        get() = this.visibility
        set(visibility) {
            this.visibility = visibility
        }

    /**
     * Only visibility is checked for null alone, so an empty audience string passes. An empty
     * title or description fails, for example title "" returns false.
     */
    fun validate(): Boolean {
        if (coverUri == null) {
            return false
        }
        if (title == null || title!!.isEmpty()) {
            return false
        }
        if (description == null || description!!.isEmpty()) {
            return false
        }
        if (visibility == null) {
            return false
        }
        return true
    }

    fun create(user:UserProfile){
        // create does not call validate itself. It reads the fields as they stand when the task
        // runs on the disk I/O thread, which is why results are delivered with postValue.
        AppExecutors.getInstance().diskIO().execute {
            val diary = Diary.createJournal(title)
            diary.setDescription(description)
            diary.setCreationDate(Date())
            diary.setStatus(visibility)
            diary.setCoverUri(coverUri)
            diary.setUserId(user.getId())

            JournalWriter.write(app, diary, object : JournalWriter.Callback{
                override fun onError(error: String) {
                    journalError.postValue(error)
                }

                override fun onSuccess() {
                    journal.postValue(diary)
                }
            })
        }
    }

    fun getCreatedJournal():LiveData<Diary>{
        return journal
    }

    fun getJournalError():LiveData<String>{
        return journalError
    }


}
