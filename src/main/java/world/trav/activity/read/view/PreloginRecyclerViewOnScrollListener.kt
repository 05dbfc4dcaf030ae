/*
 * Switches the status bar between two looks as the journal list scrolls. While the cover image
 * view is found, the scrim is transparent; otherwise it is opaque and, on Android M and later, the
 * light status bar flag is added. The companion functions are also called directly when restoring
 * a scroll position.
 */
package world.trav.activity.read.view

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import cc.jalralix.trav.R

class PreloginRecyclerViewOnScrollListener(
        val context: Context
) : RecyclerView.OnScrollListener() {

    /**
     * The context must be an AppCompatActivity, or construction fails with a ClassCastException.
     */
    private val activity = context as AppCompatActivity

    companion object {

        fun afterJournalCover(activity: FragmentActivity) {
            val scrim = activity.findViewById<View>(R.id.statusScrim)
            scrim.alpha = 1f

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                activity.window.decorView.systemUiVisibility = flags
            }
        }

        fun onJournalCover(activity: FragmentActivity) {
            val scrim = activity.findViewById<View>(R.id.statusScrim)
            scrim.alpha = 0f

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                flags = flags.or(View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                activity.window.decorView.systemUiVisibility = flags
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // The cover is found only while its view is attached to the list, so once it scrolls away
        // the past-cover styling applies on each scroll.
        recyclerView.findViewById<View>(R.id.imageJournalCover)?.run {
            onJournalCover(activity)
        } ?: afterJournalCover(activity)
    }
}
