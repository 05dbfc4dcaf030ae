/*
 * Hosts an invite-read fragment for a journal that arrives in the intent or is restored from saved
 * state. It also keeps that journal in the saved state so it survives recreation. Subclasses
 * change only which fragment is attached, by overriding attachFragment.
 */
package world.trav.activity.deeplink

import android.os.Bundle
import android.os.Parcelable

import cc.jalralix.trav.explore.list.model.DiaryJson

import world.trav.App
import world.trav.activity.read.view.InviteReadFragment
import world.trav.uicomponent.base.AppActivity
import world.trav.util.Log

open class InviteReadJournalAct : AppActivity() {
  protected var journal: DiaryJson? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The intent extra wins over saved state; with neither present, journal stays null and no
    // fragment is attached.
    journal = if (intent.getParcelableExtra<Parcelable>(App.DIARY) != null) {
      intent.getParcelableExtra(App.DIARY)
    } else if (savedInstanceState?.getParcelable<Parcelable>(App.DIARY) != null) {
      savedInstanceState?.getParcelable<Parcelable>(App.DIARY) as DiaryJson
    } else {
      null
    }

    // if we're good, attach the fragment
    if (journal != null) {
      attachFragment(journal!!)
    }
  }

  open fun attachFragment(journal: DiaryJson) {
    val fragment = InviteReadFragment()
    val bundle = Bundle()
    bundle.putParcelable(App.DIARY, journal)
    fragment.arguments = bundle

    attach(fragment)
  }

  override fun onSaveInstanceState(savedInstanceState: Bundle?) {
    // Nothing is saved while journal is null, so a later recreation again depends on the intent.
    if (journal != null) {
      Log.i(App.LOG_I, "saving instance state ${journal!!.toString()}")
      savedInstanceState?.putParcelable(App.DIARY, journal)
    }
    super.onSaveInstanceState(savedInstanceState)
  }
}
