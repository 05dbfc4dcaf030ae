/*
 * Runs the app-bar sample on a plain AppCompat toolbar instead of AppActivity. It makes the
 * layout's toolbar the action bar and clears both the toolbar and activity titles. A tap on
 * navigation shows a toast, and the app-bar SimpleFragment is placed in the content container.
 */
package world.trav.activity.test.appbar

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import cc.jalralix.trav.R

import kotlinx.android.synthetic.main.activity_main2.*

class AppBarDefaultActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main2)
        setSupportActionBar(toolbar)

        toolbar.title=""
        title=""
        toolbar.setNavigationOnClickListener {
            Toast.makeText(this,"Navigation on click",Toast.LENGTH_LONG).show()
        }
        supportFragmentManager.beginTransaction().replace(R.id.content,SimpleFragment(),"loadingFragment").commit()


    }
}
