/*
 * A screen with two buttons that switch a content container between showing its content and
 * showing its loading state, plus a text view that pops a short snackbar when tapped.
 */
package world.trav.activity.test

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import cc.jalralix.trav.R

import kotlinx.android.synthetic.main.activity_content_container.*

class ContentContainerActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_container)

        // Both buttons act on the same container, so whichever was tapped last decides the state
        // that stays on screen.
        btnContent.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                contentContainer.displayContent()
            }
        })

        btnLoader.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                contentContainer.displayLoading()
            }
        })

        text.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Snackbar.make(text, "hhi", Snackbar.LENGTH_SHORT).show()
            }
        })

    }
}
