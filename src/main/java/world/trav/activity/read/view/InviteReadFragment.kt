/*
 * Opens a journal reached through an invite. It gets a ReadViewModel scoped to this fragment and
 * takes the journal's cover info from saved state or arguments. It then loads the journal with the
 * invited flag and the current user's id as visitor. When the load arrives, the base handling runs
 * first. Then, if the journal has an id, the user is subscribed to it as an invite follow and told
 * so with a toast.
 */
package world.trav.activity.read.view

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.Toast
import cc.jalralix.trav.R
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.list.model.DiaryJson
import cc.jalralix.trav.profile.UserProfile
import world.trav.App
import world.trav.activity.read.viewModel.ReadViewModel
import world.trav.uicomponent.base.AppViewModel

open class InviteReadFragment : ReadFragment() {

    override fun getTAG(): String = "InviteReadFragment"

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<MobileDiaryJson, Throwable> {
        readViewModel = ViewModelProviders
                .of(this)
                .get(ReadViewModel::class.java)

        // Saved state wins over the fragment arguments, so a recreated fragment keeps the journal
        // it last showed.
        this.journalJson =
                if (null != savedInstanceState?.getParcelable<DiaryJson>(App.DIARY))
                    savedInstanceState?.getParcelable<DiaryJson>(App.DIARY)
                else
                    arguments?.getParcelable(App.DIARY)

        if (null != journalJson) {
            readViewModel!!.setJournalCoverInfo(journalJson!!)

            readViewModel!!.loadJournal(
                    journalId = journalJson!!.id,
                    invited = true,
                    visitorId = UserProfile.getInstance(context)?.id
            )
        }
        else{
            // With no journal the view model is still returned, but nothing is loaded.
            Toast.makeText(context, getString(R.string.journal_id_is_undefined), Toast.LENGTH_LONG).show()
        }

        return readViewModel!!
    }

    /**
     * The journal is already loaded through the invite path in onCreateViewModel, so the base
     * class's visitor load is not started as well.
     */
    override fun onViewModelCreated(viewModel: AppViewModel<MobileDiaryJson, Throwable>) {}

    override fun handleLoad(data: MobileDiaryJson) {
        super.handleLoad(data)
        val id = data.id
        // An empty id means no journal came back, so there is no subscription and no toast.
        if(id.isNotEmpty()) {
            readViewModel!!.subscribeJournal(
                    jid = id,
                    inviteFollow = true,
                    invited = invited
            )
            Toast.makeText(context, getString(R.string.you_re_following, data.name), Toast.LENGTH_LONG).show()
        }
    }
}
