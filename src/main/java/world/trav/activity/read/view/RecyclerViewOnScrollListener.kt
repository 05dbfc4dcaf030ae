/*
 * Switches the read screen's top bar and floating menu between a cover state and an after-cover
 * state on every scroll of the list. onScrolled looks for the coverLayout view inside the
 * RecyclerView. It calls onJournalCover while that view is found and afterJournalCover once it is
 * not. Both states are companion functions, so other code can apply them directly. Each one sets
 * the toolbar arrow, the statusScrim alpha, the system UI flags on API 23 and up, and the FAB
 * menu.
 */
package world.trav.activity.read.view

import android.content.Context
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View

import cc.jalralix.trav.R
import cc.jalralix.trav.util.Util

import com.getbase.floatingactionbutton.FloatingActionsMenu

class RecyclerViewOnScrollListener(val context : Context) : RecyclerView.OnScrollListener() {

    /**
     * The cast runs at construction, so the listener must be built with an AppCompatActivity.
     */
    private val activity : AppCompatActivity = context as AppCompatActivity

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // The state is decided by whether the view is present, not by dy, so it is applied again
        // on every scrolled callback, even when dy is 0.
        if (recyclerView.findViewById<View>(R.id.coverLayout) != null) {
            onJournalCover(activity)
        } else {
            afterJournalCover(activity)
        }
    }


    companion object {
        fun afterJournalCover(activity: FragmentActivity) {
            // switch to the dark arrow if it is not set yet
            val context = activity as Context
            val overlayTint = ContextCompat.getDrawable(context, R.drawable.ic_baseline_arrow_24px)!!
            if (activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon != overlayTint) {
                activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon = overlayTint
            }
            // The scrim is made opaque, and on API 23 and up LIGHT_STATUS_BAR is added so the
            // status bar icons draw dark over it.
            activity.findViewById<View>(R.id.statusScrim).alpha = 1.0F
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.window.decorView.systemUiVisibility =  (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }

            val fabMenu = activity.findViewById<FloatingActionsMenu>(R.id.menu_fab)
            // The menu may be absent from the layout. It is made visible first so the fade to full
            // alpha over the short animation time can be seen.
            if (fabMenu != null) {
                if (fabMenu.visibility != View.VISIBLE) {
                    fabMenu.visibility = View.VISIBLE
                }
                fabMenu.animate().alpha(1.0f).setDuration(Util.getConfigShortAnimTime(context).toLong())
            }
        }

        fun onJournalCover(activity: AppCompatActivity) {
            // switch to the white arrow if it is not set yet
            val whiteTint = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_arrow_white_24px)!!
            if (activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon != whiteTint) {
                activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon = whiteTint
            }

            // The scrim is made transparent and the light flag is left out, so the cover shows
            // under the status bar.
            activity.findViewById<View>(R.id.statusScrim).alpha = 0.0F
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.window.decorView.systemUiVisibility =  (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
            // The menu is hidden at once with no animation, unlike the fade-in in
            // afterJournalCover.
            activity.findViewById<FloatingActionsMenu>(R.id.menu_fab)?.apply {
                alpha = 0.0f
                visibility = View.GONE
            }
        }
    }
}
