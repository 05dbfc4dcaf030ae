/*
 * Hosts the composing of a diary journal. It takes the Diary from saved state or arguments, asks
 * ComposeViewModel to load it by id, and then attaches the journal compose screen, or an error
 * screen with retry if loading fails. Back presses report changes and back to the host callbacks.
 * They then either publish a publishable journal behind a loading dialog or, for an unpublishable
 * one, may show a feedback sheet. Publish and delete results arrive through LiveData observers
 * registered in onCreateViewModel and removed in onDestroyView. A publish result, or a successful
 * delete, ends by calling back().
 */
package world.trav.activity.compose.v2.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.profile.UserProfile

import timber.log.Timber

import world.trav.App
import world.trav.activity.compose.v2.viewModel.ComposeViewModel
import world.trav.activity.feedback.FeedbackBottomSheet
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.ErrorFragment
import world.trav.uicomponent.base.LoadFragment
import world.trav.uicomponent.base.SimpleErrorFragment
import world.trav.util.Log
import world.trav.util.NetworkUtil

class ComposeFragment : LoadFragment<Diary, String>() {
    private var backCallback: BackCallback? = null
    private var changeCallback: ChangeCallback? = null
    private lateinit var composeViewModel: ComposeViewModel
    var diary: Diary? = null
    private var deletionCallback: DeletionCallback? = null
    private var feedbackBottomSheet: FeedbackBottomSheet? = null
    private var v: View? = null
    /**
     * Acts only while the loading dialog is showing, so a publish value arriving at any other time
     * is ignored. On failure it shows a toast. In both cases it clears the publish state and goes
     * back.
     */
    private val publishObserver = Observer<Boolean> { published ->
        if (published != null && loadingDialog.isShowing) {
            loadingDialog.dismiss()
            if (!published) {
                if (context != null) Toast.makeText(context,
                        context?.getString(R.string.error_publish_journal), Toast.LENGTH_LONG).show()
            }
            composeViewModel.clearPublishState()
            back()
        }
    }
    /**
     * Success clears the delete state, tells the deletion callback and goes back. Failure only
     * shows a toast and leaves the state as it is.
     */
    private val deleteObserver = Observer<Boolean> { deleted ->
        if (deleted != null) {
            if (deleted) {
                composeViewModel.clearDeleteJournalState()
                deletionCallback?.onJournalDeleted()
                back()
            } else Toast.makeText(context, getString(R.string.unable_to_delete_journal),
                    Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Shown by onBackPressed just before publish starts and dismissed by publishObserver when the
     * result arrives.
     */
    private val loadingDialog = PublishLoadingDialog()
    fun setDeletionCallback(callback: DeletionCallback) {
        deletionCallback = callback
    }

    fun setChangeCallback(callback: ChangeCallback) {
        changeCallback = callback
    }

    fun setBackCallback(callback: BackCallback) {
        backCallback = callback
    }

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<Diary, String> {
        composeViewModel = ViewModelProviders.of(this).get(ComposeViewModel::class.java)
        // Registered with this fragment as lifecycle owner. onDestroyView removes both observers
        // again.
        composeViewModel.publish.observe(this, publishObserver)
        composeViewModel.deleteJournal.observe(this, deleteObserver)
        // Saved state wins over arguments. With neither, a simple error is shown and nothing is
        // loaded.
        diary =
                if (savedInstanceState != null && savedInstanceState.getParcelable<Parcelable?>(App.DIARY) != null)
                    savedInstanceState.getParcelable(App.DIARY)
                else arguments?.getParcelable(App.DIARY)
        if (diary == null) showLoadError(SimpleErrorFragment())
        else composeViewModel.load(diary!!.id)
        return composeViewModel
    }

    override fun handleLoadError(e: String) {
        val fragment = ErrorFragment()
        // Retry builds a new ComposeFragment with the same diary and all three callbacks, since a
        // new instance would otherwise have none, and lets the error fragment attach it.
        fragment.setCallback(object : ErrorFragment.Callback {
            override fun onRetryClick() {
                val composeFragment = ComposeFragment()
                val b = Bundle()
                b.putParcelable(App.DIARY, diary)
                composeFragment.arguments = b
                composeFragment.deletionCallback = deletionCallback
                composeFragment.changeCallback = changeCallback
                composeFragment.backCallback = backCallback
                fragment.attach(composeFragment)
            }
        })
        showLoadError(fragment)
    }

    override fun handleLoad(data: Diary) {
        // The loaded Diary is not passed on; the child fragment is attached through attachOnce.
        attachOnce(ComposeJournalFragment())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        composeViewModel.publish.removeObserver(publishObserver)
        composeViewModel.deleteJournal.removeObserver(deleteObserver)
    }

    /**
     * Returns true when the press is consumed here. Example: with a publishable journal and
     * network available, it shows the loading dialog, starts publishing and returns true, and
     * publishObserver later dismisses the dialog and calls back(). Without network it returns
     * false and no publish is tried.
     */
    override fun onBackPressed(): Boolean {
        Timber.d("composeFragment onBackPressed")
        // The change and back callbacks run on every press, before the publish or feedback
        // decision, even when the press is then consumed.
        if (composeViewModel.journalChange) {
            Log.i("composeFragment onJournalChanged")
            changeCallback?.onJournalChanged()
        }
        backCallback?.onBack()
        // Unpublishable journal: while the profile flag does not allow the feedback sheet, each
        // back press increments the feedback counter and lets back proceed; once it does, the
        // first press shows the sheet and is consumed, and later presses let back proceed.
        if (!composeViewModel.publishable) {
            if (feedbackBottomSheet == null) {
                val profile = UserProfile.getInstance(context)
                if (!profile.getShowFeedbackFlag()) {
                    profile.incrementShowFeedbackCounter()
                    return false
                }
                if (feedbackBottomSheet == null) {
                    feedbackBottomSheet = FeedbackBottomSheet()
                    feedbackBottomSheet!!.show(childFragmentManager, "feedback")
                    return true
                }
            } else {
                UserProfile.getInstance(context).incrementShowFeedbackCounter()
                return false
            }
        } else if (activity != null) {
            if (!NetworkUtil.isNetworkAvailable(activity!!)) return false
            loadingDialog.show(childFragmentManager, "")
            composeViewModel.publish()
            return true
        }
        return false
    }

    override fun getAppBarTitle(): String {
        return ""
    }

    override fun getTAG(): String {
        return "ComposeFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Does not inflate a menu; it only hides an explore item that is already in the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        val item = menu?.findItem(R.id.menu_explore)
        item?.setVisible(false)
    }

    /**
     * These three callbacks are set by the host through the setters and copied onto the retry
     * fragment in handleLoadError.
     */
    interface DeletionCallback {
        fun onJournalDeleted()
    }

    interface ChangeCallback {
        fun onJournalChanged()
    }

    interface BackCallback {
        fun onBack()
    }
}
