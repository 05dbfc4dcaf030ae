/*
 * Hosts the menu test fragment in its container and sets the toolbar as the action bar, so the
 * activity's menu and the fragment's own menu items both appear there.
 */
package world.trav.activity.test.menu

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu

import cc.jalralix.trav.R

import world.trav.activity.test.menu.ui.activitymenu.ActivityMenuFragment

class ActivityMenuAct : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_activity)

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it would swap in a fresh instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, ActivityMenuFragment.newInstance())
                .commitNow()
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.test_menu, menu)
        return true
    }

}
