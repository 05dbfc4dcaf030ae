/*
 * Test activity that toggles the status bar look with a floating action button. On M and later,
 * setup draws content under a colored status bar with dark icons and pushes the toolbar down by
 * the status bar height. Each click then sets the system UI flags to just the light-status-bar
 * flag or just the layout-fullscreen flag, and flips noStatusBar.
 */
package world.trav.activity.test.statusBar

import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import cc.jalralix.trav.R
import world.trav.util.repo.WindowUtils

class NoStatusBarAct : AppCompatActivity() {
    /**
     * Starts true, so the first click calls showLightStatusBar.
     */
    private var noStatusBar: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_base_test)
        setupDefaultStatusBar()
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            if (noStatusBar) {
                showLightStatusBar()
                noStatusBar = !noStatusBar
            } else {
                showNoStatusBar()
                noStatusBar = !noStatusBar
            }
        }

        supportFragmentManager.beginTransaction()
                .replace(R.id.container, StatusBarFragment()).commit()
    }

    private fun setupDefaultStatusBar() {
        setupNoStatusBar()
    }


    private fun setupNoStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar_color)
            // Layout fullscreen draws content under the status bar, which is why the toolbar gets
            // a top margin below; the light status bar flag makes the icons dark.
            window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

            val statusBarHeight = WindowUtils.getStatusBarHeight(this)
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            // The cast assumes the toolbar sits in a LinearLayout; any other parent type throws
            // ClassCastException.
            val layoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
            layoutParams.setMargins(0, statusBarHeight, 0, 0)
        }
    }

    fun showNoStatusBar() {
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    fun showLightStatusBar() {
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }


}
