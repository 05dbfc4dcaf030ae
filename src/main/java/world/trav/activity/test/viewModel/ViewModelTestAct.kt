/*
 * Activity that obtains an activity-scoped SampleViewModel and shows a new TestFragment dialog on
 * each button click; TestFragment asks ViewModelProviders with itself as owner, so it receives a
 * separate instance.
 */
package world.trav.activity.test.viewModel

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import cc.jalralix.trav.R

class ViewModelTestAct : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewmodel)
        val sampleViewModel = ViewModelProviders.of(this)[SampleViewModel::class.java]

        findViewById<Button>(R.id.button).setOnClickListener {
            TestFragment().show(supportFragmentManager, "full bottom sheet")
        }
    }


}
