/*
 * Holds a string in LiveData, exposed read-only as data; loadData posts a fixed greeting that
 * reaches observers on the main thread.
 */
package world.trav.activity.test.viewModel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class SampleViewModel : ViewModel() {

    private val mutableData = MutableLiveData<String>()
    val data: LiveData<String>
        get() = mutableData

    fun loadData() {
        mutableData.postValue("hello world 2")
    }
}
