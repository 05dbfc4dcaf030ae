/*
 * Handles the invite path for a user who is not logged in. It loads the invited journal as
 * InviteReadFragment does, but without a visitor id, and never subscribes. Instead, an empty id
 * swaps in the not-found error screen, and any other result attaches the first-page preview
 * fragment.
 */
package world.trav.activity.read.view

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.Toast
import cc.jalralix.trav.R
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.list.model.DiaryJson
import timber.log.Timber
import world.trav.App
import world.trav.activity.read.viewModel.ReadViewModel
import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.AppViewModel

class PreloginInviteReadFragment : InviteReadFragment() {

    override fun getTAG(): String = "PreloginInviteReadFragment"

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<MobileDiaryJson, Throwable> {
        readViewModel = ViewModelProviders
                .of(this)
                .get(ReadViewModel::class.java)

        // Same source order as the parent: saved state first, then arguments.
        this.journalJson =
                if(null != savedInstanceState?.getParcelable<DiaryJson>(App.DIARY))
                    savedInstanceState?.getParcelable<DiaryJson>(App.DIARY)
                else
                    arguments?.getParcelable(App.DIARY)

        if(null != journalJson) {
            readViewModel!!.setJournalCoverInfo(journalJson!!)
            // Unlike InviteReadFragment, no visitorId is passed here.
            readViewModel!!.loadJournal(
                    journalId = journalJson!!.id,
                    invited = true
            )
        }
        else {
            Toast.makeText(context, getString(R.string.journal_id_is_undefined), Toast.LENGTH_LONG).show()
        }

        return readViewModel!!
    }

    /**
     * This replaces the parent's handling entirely. Super is not called, so neither the base load
     * handling nor the follow subscription runs.
     */
    override fun handleLoad(data: MobileDiaryJson) {
        val id = data.id
        if(id.isEmpty()) {
            showLoadError(JournalNotFoundFragment())
        }
        else {
            Timber.d("loading read journal fragment")
            attachOnce(PreloginReadJournalFragment())
        }
    }
}
