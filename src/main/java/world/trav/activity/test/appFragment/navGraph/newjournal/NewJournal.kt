/*
 * Shows a screen with a floating action button. A tap on the button calls the callback set through
 * setCallback, if one was set, and then goes back. The order lets the caller post its data before
 * this screen is left.
 */
package world.trav.activity.test.appFragment.navGraph.newjournal

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.view.View
import cc.jalralix.trav.R
import world.trav.uicomponent.base.AppFragment

@Suppress("UNUSED_VARIABLE", "unused")
class NewJournal : AppFragment() {
    override fun getTAG(): String = "NewJournalFragment"

    /**
     * Stays null until setCallback runs, and a tap then only goes back.
     */
    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            callback?.onDoneClick()
            back()
        }
    }

    interface Callback {
        fun onDoneClick()
    }
}
