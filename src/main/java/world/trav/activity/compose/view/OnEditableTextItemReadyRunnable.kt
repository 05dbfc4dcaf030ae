package world.trav.activity.compose.view

import android.view.View
import android.widget.EditText
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.util.Util

import com.getbase.floatingactionbutton.FloatingActionsMenu

/**
 * Swaps a text item for its editor: pins the item to the top, locks scrolling and fades out the
 * fab menu.
 */
class OnEditableTextItemReadyRunnable(private val activity: ComposeJournalAct, private val position: Int, private val textView: TextView, private val editText: EditText) : Runnable {
  override fun run() {
    // An offset of 0 puts the item's top edge at the list's top.
    activity.recyclerLayoutManager!!.scrollToPositionWithOffset(position, 0)
    // disable scrolling
    activity.recyclerLayoutManager!!.setScrollEnabled(false)
    // fade away fab menu
    activity.findViewById<FloatingActionsMenu>(R.id.fabMenu)!!.animate().alpha(0f).setDuration(activity.animationDuration.toLong()).setListener(FabHideListener(activity))

    // we have a text item that we need to edit
    // hide text view and show edit text in place of it
    textView.visibility = View.GONE
    editText.visibility = View.VISIBLE

    // Focus comes first so the keyboard opens for this editor.
    editText.requestFocus()
    Util.showKeyboard(editText)
  }
}
