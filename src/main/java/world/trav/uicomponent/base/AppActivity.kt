/*
 * Base activity that inflates a shared layout holding a toolbar, a status scrim and a content
 * container, and swaps AppFragment instances into that container by tag. The toast helper is
 * created only at the end of onCreate, so showToast does nothing before then. Back presses go to
 * the Nav singleton first.
 */
package world.trav.uicomponent.base

import android.os.Build
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import cc.jalralix.trav.R

import world.trav.util.Log
import world.trav.util.ToastUtil
import world.trav.util.repo.WindowUtils

abstract class AppActivity : AppCompatActivity() {

    /**
     * Set true in onResume and false in onPause, so it tracks whether the activity is in the
     * foreground.
     */
    var isActivityVisible = false
    var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_base)
        // Must follow setContentView, because setupLayout looks up the toolbar and scrim by id in
        // the inflated layout.
        setupLayout()


        toastUtil = ToastUtil(this)
    }

    private var toastUtil: ToastUtil? = null

    fun showToast(msg: String, duration: Int) {
        toastUtil?.show(msg, duration)
    }

    private fun setupLayout() {
        setupStatusBar()
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = ""
    }

    override fun onResume() {
        super.onResume()
        isActivityVisible = true

    }

    override fun onPause() {
        super.onPause()
        isActivityVisible = false
    }

    private fun setupStatusBar() {
        // The light status bar flag needs Marshmallow, so older versions keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar_color)

            val decor = window.decorView
            // lay content out behind a light status bar
            decor.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            // Because content is laid out behind the status bar, the toolbar is pushed down by the
            // status bar height and the scrim is sized to cover that strip.
            val statusBarHeight = WindowUtils.getStatusBarHeight(this)
            val toolBar = findViewById<Toolbar>(R.id.toolbar)
            (toolBar.layoutParams as CoordinatorLayout.LayoutParams).setMargins(0, statusBarHeight, 0, 0)
            val statusScrim = findViewById<View>(R.id.statusScrim)
            statusScrim.layoutParams.height = statusBarHeight

        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returns true without inflating anything, so the menu stays empty unless a subclass
        // overrides this; the menu field is not set here.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's home button goes through onBackPressed so Nav gets the first chance to
            // handle it.
            android.R.id.home -> {
                onBackPressed() // call nav.back to let frament become the listener
                return true
            }
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        Log.i("onSaveInstanceState, onsave")
    }

    companion object {
        @Deprecated("use Nav.go")
        fun transit(manager: FragmentManager, fragment: AppFragment, addToBackStack: Boolean = true) {
            // A fragment whose tag is already in the manager is not added again; the attempt is
            // only logged.
            if (manager.findFragmentByTag(fragment.getTAG()) == null) {
                val transaction = manager.beginTransaction().replace(R.id.content, fragment, fragment.getTAG())
                if (addToBackStack) transaction.addToBackStack(fragment.getTAG())
                transaction.commit()
            } else Log.wtf("fragment with tag " + fragment.getTAG() + " is already exists ")
        }
    }

    /**
     * Unlike transit, this defaults to leaving the back stack unchanged.
     */
    fun attach(appFragment: AppFragment, addToBackStack: Boolean = false) {
        transit(appFragment, addToBackStack)
    }


    fun transit(fragment: AppFragment, addToBackStack: Boolean = true) {
        transit(supportFragmentManager, fragment, addToBackStack)
    }

    fun popBackStack(): AppActivity {
        Log.i("appActivity pop back...")
        supportFragmentManager.popBackStack()
        return this
    }

    fun removeFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().remove(fragment).commit()
    }

    override fun onBackPressed() {
        // if nav has no LISTENER to back, ->super.backpressed
        if (!Nav.getInstance().back())
            super.onBackPressed()
    }
}
