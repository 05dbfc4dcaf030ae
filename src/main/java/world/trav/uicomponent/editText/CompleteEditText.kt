/*
 * Drives an inline text editor made of a LazyEditText and a menu bar with done and cancel buttons.
 * It keeps the last committed text: done copies the editor's text into it, and cancel writes it
 * back into the editor. Both buttons return to show state, and the editor also starts in show
 * state. Callers switch to editing with setState(STATE_EDIT).
 */
package world.trav.uicomponent.editText

import android.view.View

import cc.jalralix.trav.R

/**
 * Instances are created only through init; view must contain menu_bar, menu_done, menu_delete and
 * a LazyEditText with id text.
 */
class CompleteEditText private constructor(private var text: String, private var view: View){

    companion object {
        fun init(text: String, view: View): CompleteEditText {
            return CompleteEditText(text, view)
        }

        /**
         * setState treats any value other than STATE_EDIT as show.
         */
        const val STATE_EDIT = 0x01
        const val STATE_SHOW = 0x02
    }


    private var menuBar: View
    private var doneMenu: View
    private var cancelMenu: View
    private var editText: LazyEditText

    init {
        this.menuBar = view.findViewById(R.id.menu_bar)
        this.doneMenu = view.findViewById(R.id.menu_done)
        this.cancelMenu = view.findViewById(R.id.menu_delete)
        this.editText = view.findViewById(R.id.text)


        editText.setHint("Tap here to type")
        editText.setText(text)

        doneMenu.setOnClickListener{
            this.text = editText.getText().toString()
            setState(CompleteEditText.STATE_SHOW)
        }
        cancelMenu.setOnClickListener{
            editText.setText(this.text)
            setState(CompleteEditText.STATE_SHOW)
        }

        setState(CompleteEditText.STATE_SHOW)
    }

    /**
     * Edit state gives the editor focus and the keyboard and shows the menu bar. Any other state
     * removes focus and hides the bar.
     */
    fun setState(state : Int) {
        if(state == CompleteEditText.STATE_EDIT) {
            editText.getFocus()
            menuBar.setVisibility(View.VISIBLE)
        } else {
            editText.loseFocus()
            menuBar.setVisibility(View.GONE)
        }
    }

    /**
     * Returns the editor's live text, which in edit state may include typing not yet committed
     * with done.
     */
    fun getValue(): String {
        return editText.getText().toString()
    }
}
