/*
 * Opens the feedback bottom sheet as a dialog fragment whenever the single button is tapped.
 */
package world.trav.activity.test

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import cc.jalralix.trav.R

import kotlinx.android.synthetic.main.activity_feedback.*

import world.trav.activity.feedback.FeedbackBottomSheet

class FeedbackAct: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A new sheet is created on each tap, so nothing carries over from one that was
                // shown before.
                FeedbackBottomSheet().show(supportFragmentManager, "")
            }
        })

    }
}
