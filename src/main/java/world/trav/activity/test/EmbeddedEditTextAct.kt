/*
 * Sets up an editor inside an included layout, fills it with a fixed two-paragraph note, and gives
 * one button that changes the editor's state.
 */
package world.trav.activity.test

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button

import cc.jalralix.trav.R

import world.trav.uicomponent.editText.CompleteEditText

class EmbeddedEditTextAct : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_embedded_edit_text)

        // The included view is passed to init as the editor's root, so the layout must contain
        // that include or this lookup returns null.
        val root = findViewById<View>(R.id.include8)

        // The blank line in the middle splits the sample into two paragraphs.
        val text = "NOTE for Java users: outer class does not see private members of " +
                "its inner classes in Kotlin.\n\nIf you override a protected member and do not " +
                "specify the visibility explicitly, the overriding member will also have " +
                "protected visibility."

        val embeddedEditText = CompleteEditText.init(text, root)

        val button2 = findViewById<Button>(R.id.button2)
        button2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Acts on the instance that init returned, so the button changes the same editor
                // that shows the note.
                embeddedEditText.setState(1)
            }
        })
    }
}
