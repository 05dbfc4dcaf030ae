/*
 * Loads the followers of one journal and, once the result arrives, attaches either the empty-state
 * fragment or the list fragment. The journal id and status come from the fragment arguments and go
 * to FollowerViewModel. The list fragment reads the same view model through this fragment. The
 * invite flow starts from the floating button or the empty-state tap. It shows a loading dialog,
 * sets a pending flag and asks the view model for shared content. One of two observers then opens
 * an app-invite intent or shows a toast, and both dismiss the dialog. The flag makes only a result
 * that was asked for start the invite.
 */
package world.trav.activity.follow.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.explore.list.model.DiaryJson
import cc.jalralix.trav.util.LoadingDialog

import com.google.android.gms.appinvite.AppInviteInvitation

import world.trav.activity.follow.viewModel.FollowerViewModel
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.ErrorFragment
import world.trav.uicomponent.base.LoadFragment
import world.trav.util.Log

class FollowerFragment: LoadFragment<Array<DiaryJson.User>, String>() {
    private lateinit var followerViewModel: FollowerViewModel
    private lateinit var journalId: String
    private lateinit var journalStatus: String
    private val loadingDialog = LoadingDialog()
    private var sharedContentPending = false

    /**
     * The click listener and observers are set up before loadFollowers, because loadFollowers
     * needs followerViewModel to be assigned.
     */
    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<Array<DiaryJson.User>, String> {

        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            loadSharedContent()
        }

        followerViewModel = ViewModelProviders.of(this).get(FollowerViewModel::class.java)
        followerViewModel.sharedContent.observe(this, sharedContent)
        followerViewModel.sharedContentError.observe(this, sharedContentError)
        loadFollowers()
        // The base class gets the view model typed by its load result and error types, so it can
        // route results to handleLoad and handleLoadError.
        return followerViewModel as AppViewModel<Array<DiaryJson.User>, String>
    }

    private fun loadFollowers() {
        val bundle = arguments
        if (bundle != null) {
            // A missing key reads as an empty string. For example, arguments holding only DIARY_ID
            // give an empty journalStatus, and the method returns without asking for a load.
            journalId = bundle.getString(DIARY_ID, "")
            journalStatus = bundle.getString(DIARY_STATUS, "")
            if (journalId.isEmpty() || journalStatus.isEmpty()) {
                return
            }
            // The argument keys diaryId and diaryStatus are repacked under journalId and
            // journalStatus for the view model.
            val args = Bundle()
            args.putString("journalId", journalId)
            args.putString("journalStatus", journalStatus)
            followerViewModel.load(args)
        }
    }

    /**
     * journalId is lateinit and is set only in loadFollowers, so this relies on the arguments
     * having been read first.
     */
    fun loadSharedContent() {
        loadingDialog.show(childFragmentManager, "loading")
        sharedContentPending = true
        followerViewModel.loadSharedContent(journalId)
    }

    override fun handleLoadError(e: String) {
        Log.i("failed loading followers")
        showLoadError(object : ErrorFragment.Callback {
            // A retry sends the same load request again and puts the base class back into its
            // loading state.
            override fun onRetryClick() {
                loadFollowers()
                showLoading()
            }
        })
    }

    override fun handleLoad(data: Array<DiaryJson.User>) {
        Log.i("load followers successfully")
        if (data.isEmpty()) {
            val f = FollowerEmptyFragment()
            f.setCallback(object : FollowerEmptyFragment.Callback {
                override fun onStartClick() {
                    loadSharedContent()
                }
            })
            showEmpty(f)
        }
        else {
            val f = FollowerListFragment()
            // Passing this fragment as owner makes the list get the same FollowerViewModel
            // instance, so it sees the array that was just loaded.
            f.setLifeCycleOwner(this@FollowerFragment)
            attach(f)

        }
    }

    /**
     * The value is the email HTML body. If the context is gone, no intent is started, but the flag
     * is cleared and the dialog is still dismissed.
     */
    private val sharedContent = Observer<String> {
        // LiveData hands its latest value to an observer when it is registered again. Without the
        // pending flag, an old result would reopen the invite.
        if (it != null && sharedContentPending) {
            sharedContentPending = false
            val context: Context? = context
            if (context != null) {
                // The deep link points at the journal's invite_follow path, built by ServerRequest
                // from the context.
                val url = ServerRequest.buildUrl(context, "/journal/${journalId}/invite_follow")
                Log.i("deep link $url")
                val intent = AppInviteInvitation.IntentBuilder(context.getString(R.string.invitation_title))
                        .setMessage(context.getString(R.string.journal_invitation_message))
                        .setDeepLink(Uri.parse(url))
                        .setEmailHtmlContent(it)
                        .setEmailSubject(context.getString(R.string.invite_email_subject))
                        .build()
                startActivityForResult(intent, 0)
            }
            loadingDialog.dismiss()
        }
    }

    private val sharedContentError = android.arch.lifecycle.Observer<String> {
        if (it != null && sharedContentPending) {
            sharedContentPending = false
            Toast.makeText(context, getString(R.string.unable_to_retrieve_journal), Toast.LENGTH_LONG).show()
            loadingDialog.dismiss()
        }
    }

    /**
     * The observers were registered against the fragment, not its view, so they are detached here
     * together with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        followerViewModel.sharedContent.removeObserver(sharedContent)
        followerViewModel.sharedContentError.removeObserver(sharedContentError)
    }

    override fun getAppBarTitle(): String = ""

    override fun getTAG(): String = "FollowerFragment"

    companion object {
        /**
         * Callers must put both keys in the arguments. If either one is missing or empty, no
         * followers are loaded.
         */
        val DIARY_ID = "diaryId"
        val DIARY_STATUS = "diaryStatus"
    }
}
