/*
 * Shows the parent text editor sheet with the delete button hidden, and reports the finished text
 * as a plain String rather than a Bundle. It builds its view through the parent's onCreateView, so
 * the layout, the argument prefill and the keyboard setup all come from there. It then swaps the
 * done button's listener for its own. Cancelling only goes through that done listener when the
 * entered text is not empty.
 */
package world.trav.activity.textEditor.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import cc.jalralix.trav.R
import cc.jalralix.trav.util.Util

import world.trav.util.Log

class NewTextEditorFragment:TextEditorFragment() {

    interface Callback {
        fun onDone(text: String)
    }

    /**
     * Separate from the parent's callback, which stays unset here; call setCallback before the
     * done button can be tapped, or the text is not reported.
     */
    private lateinit var callback: Callback


    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    private lateinit var v: View
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The parent inflates the layout and wires both buttons; the listener set below replaces
        // the parent's done listener, because a view keeps only one click listener.
        v = super.onCreateView(inflater, container, savedInstanceState) as View
        // With delete hidden, the parent's delete listener cannot be reached from the UI.
        v.findViewById<ImageView>(R.id.btnDelete).visibility = View.GONE

        val btnDone = v.findViewById<ImageView>(R.id.btnDone)
        btnDone.setOnClickListener {
            Log.i("btn done on click new text editor")
            // Reports nothing when setCallback was never called, but the sheet still dismisses.
            if (::callback.isInitialized) this@NewTextEditorFragment.callback.onDone(Util.trimEnding(v.findViewById<EditText>(R.id.editText).text.toString()))
            this@NewTextEditorFragment.dismiss()
        }

        return v
    }

    /**
     * Replaces the parent's onCancel entirely, so the parent's unconditional save is not used
     * here.
     */
    override fun onCancel(dialog: DialogInterface?) {
        Log.i("cancelling new text editor ")
        // Only submit on cancel when something was typed
        if (Util.trimEnding(v.findViewById<EditText>(R.id.editText).text.toString()).isNotEmpty()) {
            Log.i("text not empty")
            // Runs the listener set in onCreateView, so the callback gets the text and the sheet
            // dismisses.
            this.view!!.findViewById<ImageView>(R.id.btnDone).performClick()
        }
    }
}
