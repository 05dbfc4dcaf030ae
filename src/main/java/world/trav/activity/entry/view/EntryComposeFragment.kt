/*
 * Shows a single entry in an EntryView, driven by two LiveData streams on the parent fragment's
 * EntryViewModel. Whichever stream delivers a page first initialises the view and flips uiState to
 * REFRESH. After that, pages from the page stream call refresh(page) and pages from the info
 * stream call refresh(page, 0). The observers are tied to the parent fragment's lifecycle, so
 * onDestroyView removes them itself and resets uiState for the next view.
 */
package world.trav.activity.entry.view

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cc.jalralix.trav.R
import cc.jalralix.trav.page.Page

import timber.log.Timber

import world.trav.activity.entry.view.v2.EntryView
import world.trav.activity.entry.viewModel.EntryViewModel
import world.trav.uicomponent.base.AppFragment

class EntryComposeFragment : AppFragment(), EntryView.Callback {
    override fun getTAG(): String = "EntryComposeFragment"

    private lateinit var v: View
    private lateinit var entryViewModel: EntryViewModel

    /**
     * START means the EntryView has not yet been initialised for the current view; REFRESH means
     * it has.
     */
    private enum class UIState {
        START,
        REFRESH
    }

    private var uiState = UIState.START

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        v = inflater.inflate(R.layout.fragment_entry, container, false)
        // The view model is scoped to the parent fragment, so fragments under the same parent
        // share it. This line throws if the fragment has no parent.
        entryViewModel = ViewModelProviders.of(parentFragment!!).get(EntryViewModel::class.java)
        entryViewModel.page.observe(parentFragment as LifecycleOwner, pageItemObserver)
        entryViewModel.pageInfo.observe(parentFragment as LifecycleOwner, pageInfoObserver)
        return v
    }

    override fun getAppBarTitle(): String = getString(R.string.new_entry)

    override fun onCloseClick(page: Page) {
        // nothing to handle here
    }

    private fun updatePage(page: Page) {
        if (uiState == UIState.START) {
            initEntryView(page)
            Timber.d("update page content start")
        } else {
            v.findViewById<EntryView>(R.id.entry).refresh(page)
            Timber.d("update page content refresh")
        }
    }

    private fun updatePageInfo(page: Page) {
        if (uiState == UIState.START) {
            initEntryView(page)
            Timber.d("update page info start")
        } else {
            v.findViewById<EntryView>(R.id.entry).refresh(page, 0)
            Timber.d("update page info refresh")
        }
    }

    private fun initEntryView(page: Page) {
        v.findViewById<EntryView>(R.id.entry).init(appBarTitle, page, this)
        uiState = UIState.REFRESH
    }

    private val pageItemObserver = object : Observer<Page> {
        override fun onChanged(page: Page?) {
            // triggered when the page item changes at the view model
            Timber.d("page item changed")
            // A null value is dropped, so uiState does not change.
            page?.let { updatePage(it) }
        }
    }

    private val pageInfoObserver = object : Observer<Page> {
        override fun onChanged(page: Page?) {
            // triggered when the page info changes at the view model
            Timber.d("page info changed")
            // Like the page stream, a null here leaves uiState untouched.
            page?.let { updatePageInfo(it) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // cleanup code for the observers at the viewModel
        entryViewModel.page.removeObserver(pageItemObserver)
        entryViewModel.pageInfo.removeObserver(pageInfoObserver)
        // Resetting lets the next created view initialise its fresh EntryView instead of
        // refreshing one that was never set up.
        uiState = UIState.START
    }

    override fun toShowFab(): Boolean {
        return false
    }
}
