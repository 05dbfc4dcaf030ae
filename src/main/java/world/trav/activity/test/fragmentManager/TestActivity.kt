/*
 * Starts the fragment test chain by attaching FragmentLevel1 and inflates the test_fragment menu,
 * whose level items each fragment shows or hides.
 */
package world.trav.activity.test.fragmentManager

import android.os.Bundle
import android.view.Menu

import cc.jalralix.trav.R

import world.trav.uicomponent.base.AppActivity

class TestActivity : AppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        attach(FragmentLevel1())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.test_fragment,menu)
        // Returning true lets the inflated menu be displayed.
        return true
    }
}
