/*
 * Drives a loading screen from a view model that yields either an array of strings or an error
 * message. The view model is created and starts loading when the base class asks for it. An error
 * then shows a retry screen, an empty array shows an empty screen, and any items swap in the
 * content fragment. Both the retry and start paths reload and show the loading state again.
 */
package world.trav.activity.test.loadFragment

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View

import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.EmptyFragment
import world.trav.uicomponent.base.ErrorFragment
import world.trav.uicomponent.base.LoadFragment
import world.trav.util.Log

class LoadFragmentTest : LoadFragment<Array<String>, String>() {

    override fun getTAG(): String = "LoadFragmentTest"

    /**
     * Set in onCreateViewModel; both callbacks read it, so they rely on that having run first.
     */
    private lateinit var viewModel: ViewModelTest

    public override fun handleLoadError(e: String) {
        Log.i("pay", "failed loading followers")
        showLoadError(object : ErrorFragment.Callback {
            override fun onRetryClick() {
                viewModel.load()
                showLoading()
            }
        })
    }

    public override fun handleLoad(data: Array<String>) {

        Log.i("load followers successfully")

        // if no follower is found
        if(data.size == 0){
            showEmpty(object: EmptyFragment.Callback{
                override fun onStartClick() {
                    showLoading()
                    viewModel.load()
                }
            })
        }else{
            transit(ContentFragment())
        }

    }

    override fun onCreateViewModel(
        view: View,
        savedInstanceState: Bundle?
    ): AppViewModel<Array<String>, String> {
        viewModel = ViewModelProviders.of(this).get(ViewModelTest::class.java)
        viewModel.load()
        return viewModel
    }

    override fun getAppBarTitle(): String {
        return "Test load fragment".capitalize()
    }

    companion object {
        val DIARY_ID = "diaryId"
        val DIARY_STATUS = "diaryStatus"
    }



}
