/*
 * Shows the input-method layout in a window that resizes when the soft keyboard opens, so content
 * above the keyboard stays reachable.
 */
package world.trav.activity.test.inputMethod

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

import cc.jalralix.trav.R

class InputMethodAct : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_method)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}
