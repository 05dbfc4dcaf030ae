/*
 * Shows toasts through one held instance and cancels the previous toast before each new one, so
 * messages replace each other instead of queueing.
 */
package world.trav.util

import android.content.Context
import android.widget.Toast

/**
 * Toast that does not stack
 */
class ToastUtil(val context: Context) {
    private var toast: Toast? = null
    fun show(msg: String, duration: Int) {
        cancel()
        this.toast = Toast.makeText(context, msg, duration)
        toast?.show()
    }

    fun cancel() {
        toast?.cancel()
    }
}
