/*
 * Holds one string LiveData and a loaded flag; loadData sets the flag at once and posts the value,
 * which reaches observers later on the main thread.
 */
package world.trav.activity.test.viewModel.nestedFragment

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class TestViewModel: ViewModel(){

    private val mutableData = MutableLiveData<String>()
    private var dataLoaded = false

    fun hasDataLoaded() = dataLoaded

    fun loadData(){
        dataLoaded = true
        mutableData.postValue("string")
    }

    fun getData(): LiveData<String> {
        return mutableData
    }

}
