/*
 * Adds ContainerFragment1 only on first creation; onSaveInstanceState writes a restored flag that
 * onCreate reads back, so a recreated activity skips the fragment transaction.
 */
package world.trav.activity.test.restore

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import cc.jalralix.trav.R

class RestoreActivity : AppCompatActivity() {

    private var restored: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore)
        restored = savedInstanceState?.getBoolean("restored", false) ?: false

        // Running replace again after recreation would swap out the fragment the fragment manager
        // has already restored.
        if (!restored) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, ContainerFragment1())
                    .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putBoolean("restored", true)
        super.onSaveInstanceState(outState)
    }
}
