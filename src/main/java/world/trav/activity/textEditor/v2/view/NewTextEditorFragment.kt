/*
 * Text editor for new text, with delete hidden. Done trims the text, passes it to an optional
 * Callback and dismisses. On cancel, text that is not empty is kept by clicking done, and empty
 * text is dropped.
 */
package world.trav.activity.textEditor.v2.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import cc.jalralix.trav.R
import cc.jalralix.trav.util.Util
import world.trav.util.Log

class NewTextEditorFragment: TextEditorFragment() {

    private lateinit var callback: Callback
    private lateinit var v: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val deleteBtn = view.findViewById<ImageView>(R.id.btnDelete)
        deleteBtn.visibility = View.GONE

        // Set after super.onViewCreated, this listener replaces the base one, so the base
        // OnDoneCallback is not called for this editor.
        view.findViewById<ImageView>(R.id.btnDone).setOnClickListener {
            Log.i("btn done on click new text editor")
            val txtEditor = view.findViewById<EditText>(R.id.editText)
            val text = Util.trimEnding(txtEditor.text.toString())
            // The isInitialized check lets done still dismiss when setCallback was never called.
            if (::callback.isInitialized) callback.onDone(text)
            dismiss()
        }

        v = view
    }

    /**
     * Overrides the base onCancel, so the base step of always clicking done does not run here.
     */
    override fun onCancel(dialog: DialogInterface?) {
        Log.i("cancelling new text editor ")

        val txtEditor = v.findViewById<EditText>(R.id.editText)
        val text = Util.trimEnding(txtEditor.text.toString())

        if(text.isNotEmpty()){
            Log.i("text not empty")
            view!!.findViewById<ImageView>(R.id.btnDone).performClick()
        }
    }

    fun setCallback(callback: Callback){
        this.callback = callback
    }

    interface Callback{
        fun onDone(text: String)
    }
}
