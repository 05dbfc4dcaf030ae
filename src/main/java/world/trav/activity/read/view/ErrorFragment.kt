/*
 * Reuses the base error screen and, once its view is built, replaces the message text with the
 * unable-to-retrieve-journal string.
 */
package world.trav.activity.read.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import cc.jalralix.trav.R

class ErrorFragment : world.trav.uicomponent.base.ErrorFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textView = view.findViewById<TextView>(R.id.text)
        textView.text = getString(R.string.unable_to_retrieve_journal)
    }

}
