/*
 * Holds two LiveData values for the journals screens: the inherited payload, which load fills with
 * "done", and journalData. journalData is exposed read-only as newJournalData and is changed only
 * by postValue, so observers receive each change later on the main thread.
 */
package world.trav.activity.test.appFragment.navGraph.journals

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import world.trav.uicomponent.base.AppViewModel

@Suppress("unused")
class JournalsViewModel(app: Application): AppViewModel<String, String>(app) {

    fun load() {
        payload.postValue("done")
    }

    private val journalData = MutableLiveData<String>()
    val newJournalData : LiveData<String>
        get() = journalData

    fun setNewJournalData(value: String) {
        journalData.postValue(value)
    }

    fun clearNewJournalData() {
        // Posts null, which the observer in JournalListFragment ignores.
        journalData.postValue(null)
    }
}
