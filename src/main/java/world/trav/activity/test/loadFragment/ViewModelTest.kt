/*
 * Fakes a slow load on the disk executor for the loading-screen test, posting a different outcome
 * on each finished call.
 */
package world.trav.activity.test.loadFragment

import android.app.Application

import world.trav.uicomponent.base.AppViewModel
import world.trav.util.Log
import world.trav.util.executor.AppExecutors

class ViewModelTest(val app: Application) : AppViewModel<Array<String>, String>(app) {

    private var clickCount = 0

    fun load(){
        Log.i("pay", "load payload")

        AppExecutors.getInstance().diskIO().execute {
            Thread.sleep(1000)
            Log.i("pay", "payload returned")

            // With calls finishing one after another, calls one and two post an error, call three
            // posts an empty array, and call four onward posts two items.
            if(clickCount < 2 ){
                payloadError.postValue("Unable to get following from server")
            }else if (clickCount < 3 ){
                payload.postValue(arrayOf())
            }else{
                payload.postValue(arrayOf("123", "1234"))
            }

            clickCount += 1
        }
    }

}
