/*
 * Keeps a content view clear of the soft keyboard by padding its bottom with the part of the
 * screen height that the window's visible frame no longer covers. The constructor builds one
 * global-layout listener on the activity's decor view and registers it at once on KITKAT and
 * later. enable registers it again and disable removes it. The companion functions show or hide
 * the keyboard through the input method service and need no instance.
 */
package world.trav.util

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

class KeyboardUtil(act: FragmentActivity, contentView: View) {

    private var decorView: View = act.window.decorView
    /**
     * A single listener instance is kept so that enable and disable remove exactly the object that
     * was added.
     */
    private val onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    companion object {
        fun showKeyboard(editText: EditText) {
            val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm?.showSoftInput(editText, 0)
        }

        fun hideKeyboard(v: View) {
            val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm?.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    init {
        onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect().apply {
                decorView.getWindowVisibleDisplayFrame(this)
            }

            val height = decorView.context.resources.displayMetrics.heightPixels
            // Example: heightPixels 1920 and a visible frame ending at 1100 give diff 820, so the
            // bottom padding becomes 820.
            val diff = height - rect.bottom

            // A zero difference means the visible frame reaches the screen bottom, so the padding
            // is cleared. setPadding is skipped when the value already matches, because each
            // change triggers a new layout and runs this listener again.
            if (diff != 0) {
                if (contentView.paddingBottom != diff) {
                    // Left, top and right padding are forced to zero as well.
                    contentView.setPadding(0, 0, 0, diff)
                }
            } else {
                if (contentView.paddingBottom != 0) {
                    contentView.setPadding(0, 0, 0, 0)
                }
            }
        }

        // Below KITKAT the listener is never registered, so no padding is applied there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }


    /**
     * Removing first keeps repeated calls from adding the same listener twice.
     */
    fun enable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    fun disable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

}
