/*
 * Shows an editable text in a full bottom sheet with done and delete buttons. The text travels in
 * the fragment's arguments under the key "text": it is read into the EditText on creation and
 * written back from it when done is pressed. The same Bundle is then handed to the callback.
 * Cancelling the sheet is routed through the done button, so the text is saved rather than
 * dropped.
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

import world.trav.uicomponent.bottomsheet.FullBottomSheetDialogFragment
import world.trav.util.KeyboardUtil
import world.trav.util.Log

open class TextEditorFragment : FullBottomSheetDialogFragment() {

    interface Callback {
        fun onDone(data: Bundle?)
        fun onDelete()
    }


    /**
     * Optional: if it is never set, done and delete only dismiss the sheet.
     */
    private lateinit var callback: Callback

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    private lateinit var v: View
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.text_editor, container, false)

        // Arguments are made non-null here, so the done listener's arguments!! holds even when the
        // sheet was opened without any.
        val data = if (this.arguments == null) Bundle() else this.arguments!!
        if (arguments != null) {
            v.findViewById<EditText>(R.id.editText).setText(this.arguments!!.getString("text"))
        }
        this.arguments = data

        v.findViewById<ImageView>(R.id.btnDone).setOnClickListener {

            // Writes into the caller's own Bundle, so any other keys it put there reach onDone
            // along with the new "text".
            arguments!!.putString("text", Util.trimEnding(v.findViewById<EditText>(R.id.editText).text.toString()))
            if (::callback.isInitialized) this@TextEditorFragment.callback.onDone(arguments)
            dismiss()
        }

        v.findViewById<ImageView>(R.id.btnDelete).setOnClickListener {
            if (::callback.isInitialized) this@TextEditorFragment.callback.onDelete()
            dismiss()
        }

        // activity!! requires the fragment to be attached when the view is created.
        KeyboardUtil(activity!!, v)

        // The keyboard is shown 500 ms after posting to the EditText, not at once while the view
        // is being built.
        v.findViewById<EditText>(R.id.editText)
                .postDelayed({
                    Util.showKeyboard(v.findViewById(R.id.editText))
                }, 500)
        return v
    }

    /**
     * A back press or a tap outside saves through the done click, which also dismisses, before the
     * default cancel handling runs.
     */
    override fun onCancel(dialog: DialogInterface?) {
        Log.i("cancelling text editor")
        this.view!!.findViewById<ImageView>(R.id.btnDone).performClick()
        super.onCancel(dialog)
    }

}
