/*
 * Shows the same journal as its parent activity but attaches the pre-login fragment variant,
 * reusing the parent's loading and state saving.
 */
package world.trav.activity.deeplink

import android.os.Bundle

import cc.jalralix.trav.explore.list.model.DiaryJson

import world.trav.App
import world.trav.activity.read.view.PreloginInviteReadFragment

class PreLoginInviteReadJournalAct : InviteReadJournalAct() {
  override fun attachFragment(journal: DiaryJson) {
    val fragment = PreloginInviteReadFragment()
    val bundle = Bundle()
    bundle.putParcelable(App.DIARY, journal)
    fragment.arguments = bundle

    attach(fragment)
  }
}
