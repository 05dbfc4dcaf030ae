/*
 * An EditText that switches between a read-only mode and an editing mode. loseFocus makes it
 * unfocusable, sets its height back to wrap content and hides the keyboard. getFocus makes it
 * focusable, sets its height to the dim200dp dimension, requests focus and shows the keyboard.
 * Both change layoutParams in place, so the view must already have layout params from its parent.
 */
package world.trav.uicomponent.editText

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import cc.jalralix.trav.R

import world.trav.util.Log

class LazyEditText : EditText {
    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    /**
     * Sets the text and leaves the view in its non-editable state.
     */
    fun initText(s : String)
    {
        setText(s);
        loseFocus();
    }

    fun loseFocus()
    {
        Log.i( "LazyEditText", "lose focus");

        setFocusable(false);
        setFocusableInTouchMode(false);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        hideKeypad();
    }

    fun getFocus()
    {
        Log.i( "LazyEditText", "get focus");
        setFocusable(true);
        setFocusableInTouchMode(true);
        // getDimension returns pixels as a float; toInt truncates the fraction.
        layoutParams.height = getContext().resources.getDimension(R.dimen.dim200dp).toInt();
        requestFocus();
        showKeypad();
    }

    private fun hideKeypad()
    {
        val imm = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the view's window token, so the keyboard is hidden only for the window this view
        // belongs to.
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    private fun showKeypad()
    {
        val imm = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, 0)
    }
}
