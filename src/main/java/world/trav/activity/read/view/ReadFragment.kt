/*
 * Opens one diary for reading. It takes the diary summary from saved state or arguments and asks
 * ReadViewModel to load the full diary by id. On success it loads the metadata and attaches
 * ReadJournalFragment. An empty id is shown as not found, and a failure shows an error screen
 * whose retry loads the same id. A restore flag saved with the diary puts the fragment back on
 * BackStack on re-creation and turns off the loading indicator.
 */
package world.trav.activity.read.view

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.list.model.DiaryJson
import cc.jalralix.trav.profile.UserProfile

import timber.log.Timber

import world.trav.App
import world.trav.activity.read.viewModel.ReadViewModel
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.LoadFragment
import world.trav.uicomponent.base.recyclerview.BackStack

open class ReadFragment : LoadFragment<MobileDiaryJson, Throwable>() {
    /**
     * Diary summary being read; its id drives each load request.
     */
    var journalJson: DiaryJson? = null
    protected lateinit var readViewModel: ReadViewModel
    var invited: Boolean = false
    override fun getTAG(): String {
        return "ReadFragment"
    }

    /**
     * True only when re-created from a state that was saved with a diary present.
     */
    private var restore: Boolean = false

    override fun handleLoadError(e: Throwable) {
        val f = ErrorFragment()
        f.setCallback(object : world.trav.uicomponent.base.ErrorFragment.Callback {
            override fun onRetryClick() {
                // Retries with the same id and the current user's id, which is null when no
                // profile instance is returned.
                readViewModel.loadJournal(journalJson!!.id, false, UserProfile.getInstance(f.getContext())?.getId())
            }
        })
        showLoadError(f)
    }

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<MobileDiaryJson, Throwable> {
        readViewModel = ViewModelProviders.of(this).get(ReadViewModel::class.java)
        return readViewModel;
    }

    override fun onViewModelCreated(viewModel: AppViewModel<MobileDiaryJson, Throwable>) {
        if (journalJson != null) {
            readViewModel.setJournalCoverInfo(journalJson!!)
            Timber.d("load journal")
            // Cover info from the summary is handed over first, then the full diary is requested.
            readViewModel.loadJournal(journalJson!!.id, false, UserProfile.getInstance(getContext())?.getId())
        } else {
            // Without a diary nothing is loaded; the user only sees a toast.
            processIllegalState()
        }
    }

    private fun processIllegalState() {
        Timber.d("failed to load journal. journalJson is not defined")
        Toast.makeText(getContext(), getString(R.string.journal_id_is_undefined), Toast.LENGTH_LONG).show()
    }

    override fun handleLoad(data: MobileDiaryJson) {
        // An empty id in the loaded data means the diary was not found, so the not-found screen is
        // shown instead of the reader.
        if (data.id.length == 0) {
            //check if data is empty
            showLoadError(JournalNotFoundFragment())
        } else {
            readViewModel.loadJournalMeta(data.id)
            attachOnce(ReadJournalFragment())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("$this oncreate")
        setHasOptionsMenu(true)
        // A missing bundle or key gives false, so a fresh start shows the loading indicator.
        restore = savedInstanceState?.getBoolean("restore") ?: false
        if (restore) {
            BackStack.push(this)
        }
        // Saved state wins over arguments, so the diary kept across re-creation is the one used.
        journalJson = if (savedInstanceState?.getParcelable<DiaryJson>(App.DIARY) != null) {
            savedInstanceState?.getParcelable<DiaryJson>(App.DIARY)
        } else {
            arguments?.getParcelable<DiaryJson>(App.DIARY)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("ondestoryview")
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("ondestory")
    }

    override fun toShowLoading(): Boolean {
        return !restore
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if (menu != null) {
            val item = menu.findItem(R.id.menu_personal)
            if (item != null) {
                item.setVisible(false)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The restore flag is written only together with a diary, so re-creation without one still
        // shows loading.
        if (journalJson != null) {
            outState.putParcelable(App.DIARY, journalJson)
            outState.putBoolean("restore", true)
        }
        // Leaving BackStack here pairs with the push in onCreate when the fragment is restored.
        BackStack.remove(this)
        super.onSaveInstanceState(outState)

    }
}
