/*
 * Shows a layout whose text view opens a text editor as a dialog fragment, in a window that
 * resizes for the soft keyboard; the editor's done and delete callbacks are set but do nothing.
 */
package world.trav.activity.test.inputMethod

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.TextView

import cc.jalralix.trav.R

import world.trav.activity.textEditor.view.TextEditorFragment

class InputMethodFragmentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_method_fragment)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        findViewById<TextView>(R.id.textView18).setOnClickListener {
            val fragment = TextEditorFragment()
            fragment.setCallback(object: TextEditorFragment.Callback{
                override fun onDone(data: Bundle?) {
                }

                override fun onDelete() {
                }

            })
            // Each click builds and shows a new editor instance, and the tag given is empty.
            fragment.show(supportFragmentManager, "")
        }
    }



}
