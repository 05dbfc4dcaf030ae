/*
 * Shows the base error screen with a journal-not-found message and hides its retry button, so this
 * screen offers no retry.
 */
package world.trav.activity.read.view

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import cc.jalralix.trav.R

class JournalNotFoundFragment : world.trav.uicomponent.base.ErrorFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textView = view.findViewById<TextView>(R.id.text)
        textView.text = getString(R.string.journal_not_found)
        val retryButton = view.findViewById<Button>(R.id.retry)
        retryButton.visibility = View.GONE
    }

}
