/*
 * Loads journals through MyJournalViewModel and moves between a loading screen, an error screen
 * with retry, and MyJournalListFragment once data arrives. A restore flag is written in
 * onSaveInstanceState and read back in onCreate. With it, a recreated fragment skips the loading
 * screen and does not start another load, relying on the retained ViewModel. onCreate runs in the
 * fragment lifecycle before any view exists, so the flag is known by the time onCreateViewModel
 * receives the view.
 */
package world.trav.activity.myJournals.view

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import cc.jalralix.trav.R
import cc.jalralix.trav.diary.Diary

import timber.log.Timber

import world.trav.activity.myJournals.viewModel.MyJournalViewModel
import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.CleanErrorFragment
import world.trav.uicomponent.base.CleanLoadingFragment
import world.trav.uicomponent.base.ErrorFragment
import world.trav.uicomponent.base.LoadFragment
import world.trav.uicomponent.base.LoadingFragment
import world.trav.util.Log

class MyJournalsFragment : LoadFragment<Array<Diary>, String>() {

    companion object {
        const val TAG = "MyJournalsFragment"
    }

    override fun getTAG(): String {
        return TAG
    }

    private lateinit var myJournalViewModel: MyJournalViewModel
    private var restore: Boolean = false

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<Array<Diary>, String> {
        Timber.d("onCreateViewModel $this")
        // ViewModelProviders returns the same instance for this fragment across configuration
        // changes, which is why a restored fragment can skip loading.
        myJournalViewModel = ViewModelProviders.of(this).get(MyJournalViewModel::class.java)
        if (!restore) {
            Timber.d("load journals")
            myJournalViewModel.loadMyJournals()
        }
        return myJournalViewModel
    }

    override fun handleLoadError(e: String) {
        val errorFragment = CleanErrorFragment()
        errorFragment.setCallback(object : ErrorFragment.Callback {
            override fun onRetryClick() {
                // Retry first puts a loading screen in place of the error, then repeats the same
                // load call used at creation.
                errorFragment.attach(LoadingFragment() as AppFragment)
                myJournalViewModel.loadMyJournals()
            }
        })
        super.showLoadError(errorFragment)
    }

    override fun handleLoad(data: Array<Diary>) {
        Timber.d("handleLoad $this")
        val journalListFragment = MyJournalListFragment()
        // The loaded array is not passed along; a new list fragment is built on each call and
        // handed to attachOnce.
        this.attachOnce(journalListFragment)
    }

   override fun getLoadingFragment(): LoadingFragment {
        val loadingFragment = CleanLoadingFragment()
        val bundle = Bundle()
        // Carries the app bar title into the loading screen under the key "title".
        bundle.putString("title", appBarTitle)
        loadingFragment.arguments = bundle
        return loadingFragment
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate $this")
        setHasOptionsMenu(true)
        // A missing bundle or key both yield false, so a first launch loads normally.
        restore = savedInstanceState?.getBoolean("restore") ?: false
        if (restore) {
            setToShowLoading(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        Log.i("MyJounalsFragment menu create option")
        inflater?.let { inflater.inflate(R.menu.my_journal_menu, menu) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("onDestroyView $this")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("restore", true)
        super.onSaveInstanceState(outState)
    }
}
