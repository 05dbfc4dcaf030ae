package world.trav.activity.compose.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

import cc.jalralix.trav.R

import com.getbase.floatingactionbutton.FloatingActionsMenu

/**
 * Hides the fab menu once its fade-out ends, so the invisible menu no longer takes touches.
 */
class FabHideListener(private val activity: ComposeJournalAct) : AnimatorListenerAdapter() {

  override fun onAnimationEnd(animation: Animator) {
    // once the fade out is complete, hide the fab menu
    activity.findViewById<FloatingActionsMenu>(R.id.fabMenu)!!.visibility = View.GONE
  }
}
