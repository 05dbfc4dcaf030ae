/*
 * Test container fragment: its view model simulates a load, started only when the inherited
 * restored flag is false, and the base class callbacks attach a ContentFragment on success or an
 * ErrorFragment on error, ignoring the data string.
 */
package world.trav.activity.test.restore

import android.app.Application
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import world.trav.activity.test.loadFragment.ContentFragment
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.ErrorFragment
import world.trav.uicomponent.base.container.ContainerFragment
import world.trav.util.executor.AppExecutors

class ContainerFragment1 : ContainerFragment<String, String>() {
    override fun handleLoadError(e: String) {
        showLoadError(ErrorFragment())
    }

    override fun handleLoad(data: String) {
        attachOnce(ContentFragment())
    }

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<String, String> {
        val vm = ViewModelProviders.of(this).get(TestViewModel::class.java)
        if (!restored) {
            vm.load()
        }
        return vm
    }

    override fun getTAG(): String = "ContainerFragment1"

    class TestViewModel(app: Application) : AppViewModel<String, String>(app) {
        fun load() {
            AppExecutors.getInstance().diskIO().execute {
                // This runs on the disk executor thread, so postValue hands the empty result to
                // the main thread after about one second.
                Thread.sleep(1000)
                payload.postValue("")
            }
        }
    }
}
