/*
 * Bottom-sheet editor base that shows the text and an optional title from its arguments. Done
 * writes the trimmed text back into the arguments bundle, passes that bundle to OnDoneCallback and
 * dismisses. Delete calls OnDeleteCallback and dismisses. Cancelling acts as done, and the
 * keyboard is requested shortly after the view appears.
 */
package world.trav.activity.textEditor.v2.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cc.jalralix.trav.R
import cc.jalralix.trav.util.Util
import world.trav.uicomponent.bottomsheet.FullBottomSheetDialogFragment
import world.trav.util.KeyboardUtil
import world.trav.util.Log

abstract class TextEditorFragment : FullBottomSheetDialogFragment() {

    private var onDoneCallback: OnDoneCallback? = null
    private var onDeleteCallback: OnDeleteCallback? = null

    fun setOnDoneCallback(callback: OnDoneCallback) {
        onDoneCallback = callback
    }

    fun setOnDeleteCallback(callback: OnDeleteCallback) {
        onDeleteCallback = callback
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.text_editor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Makes arguments non-null afterwards, using an empty Bundle if none was set, so the done
        // handler can write into it.
        val bundle = if (arguments != null) arguments!! else Bundle()

        arguments?.let {
            val text = it.getString("text")
            view.findViewById<EditText>(R.id.editText).setText(text)

            val title = it.getString(TITLE)
            if (title != null) {
                view.findViewById<TextView>(R.id.name).setText(title)
            }

        }
        arguments = bundle

        view.findViewById<ImageView>(R.id.btnDone).setOnClickListener {
            // The bundle that supplied the starting text is updated in place, so the callback also
            // receives any other keys the caller put in, such as TITLE.
            arguments!!.putString(
                    "text",
                    Util.trimEnding(view.findViewById<EditText>(R.id.editText).text.toString())
            )
            if (onDoneCallback != null) {
                onDoneCallback!!.onClick(arguments)
            }
            dismiss()
        }

        view.findViewById<ImageView>(R.id.btnDelete).setOnClickListener {
            onDeleteCallback?.onClick()
            dismiss()
        }

        KeyboardUtil(activity!!, view)
        // Requests the keyboard 500 ms later rather than at once, after the sheet's view is in
        // place.
        view.findViewById<EditText>(R.id.editText).postDelayed({
            Util.showKeyboard(view.findViewById(R.id.editText))
        }, 500)
    }

    interface OnDoneCallback {
        fun onClick(data: Bundle?)
    }

    interface OnDeleteCallback {
        fun onClick()
    }

    override fun onCancel(dialog: DialogInterface?) {
        Log.i("cancelling text editor")
        // performClick runs the done listener, so a cancel saves the text, fires the callback and
        // dismisses before super.onCancel runs.
        view!!.findViewById<ImageView>(R.id.btnDone).performClick()
        super.onCancel(dialog)
    }

    companion object {
        const val TITLE = "title"
    }
}
