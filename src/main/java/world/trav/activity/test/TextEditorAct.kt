/*
 * Opens the text editor as a dialog fragment from one button, with a callback whose done and
 * delete handlers ignore what the editor reports.
 */
package world.trav.activity.test

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import cc.jalralix.trav.R

import kotlinx.android.synthetic.main.activity_text_editor.*

import world.trav.activity.textEditor.view.TextEditorFragment

class TextEditorAct: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_editor)

        btnText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = TextEditorFragment()
                // The callback is set before show so the fragment already holds it when the editor
                // reports back; every tap makes a new fragment and a new callback.
                fragment.setCallback(object : TextEditorFragment.Callback {
                    override fun onDone(data: Bundle?) {
                    }

                    override fun onDelete() {
                    }
                })
                fragment.show(supportFragmentManager, "texteditor")
            }
        })
    }
}
