/*
 * Drives a translucent app bar from RecyclerView nested scrolling. The behaviour keeps two running
 * offsets that start at the status bar and action bar heights and grow with each consumed vertical
 * scroll. It compares them with the header image height. The toolbar offset chooses which
 * navigation arrow is shown, and the status bar offset sets the scrim's alpha and the system UI
 * flags.
 */
package world.trav.activity.test.appbar.aniAppBar

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import cc.jalralix.trav.R

import world.trav.util.Log
import world.trav.util.repo.WindowUtils

class TestRecyclerViewBehaviour(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<RecyclerView>(context, attrs) {

    /**
     * Height of the header image inside the RecyclerView, read on scroll events after layout; 0
     * means it has not been measured yet.
     */
    var headerHeight : Int = 0

    lateinit var whiteNavigator : Drawable
    lateinit var overlayNavigator : Drawable

    /**
     * Each offset starts at its bar height and has every dyConsumed added to it, so it equals that
     * height plus the total vertical scroll consumed so far.
     */
    var statusbarTop : Int = 0
    var toolbarTop : Int = 0

    val context : Context? = context
    /**
     * Without a context the drawables stay uninitialised and both offsets stay 0.
     */
    init {
        context?.let {
            whiteNavigator = ContextCompat.getDrawable(it, R.drawable.ic_baseline_arrow_white_24px)!!
            overlayNavigator = ContextCompat.getDrawable(it, R.drawable.ic_baseline_arrow_24px)!!

            statusbarTop = WindowUtils.getStatusBarHeight(it)
            toolbarTop = WindowUtils.getActionBarHeight(it)
        }
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: RecyclerView, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)

        Log.i("dyConsumed $dyConsumed, dyUnconsumed $dyUnconsumed")

        // Read again while the value is 0, because the header reports a height of 0 until it has
        // been laid out.
        if (headerHeight == 0) {
            headerHeight = child.findViewById<ImageView>(R.id.sample_header).height
        }

        toolbarTop += dyConsumed
        statusbarTop += dyConsumed

        // The arrow switches once the toolbar offset passes the header height; the != check avoids
        // assigning the same drawable again on every scroll event.
        if (toolbarTop < headerHeight) {
            context?.let {
                if (coordinatorLayout.findViewById<Toolbar>(R.id.toolbar).navigationIcon != whiteNavigator) {
                    coordinatorLayout.findViewById<Toolbar>(R.id.toolbar).navigationIcon = whiteNavigator
                }
            }
        } else {
            context?.let {
                if (coordinatorLayout.findViewById<Toolbar>(R.id.toolbar).navigationIcon != overlayNavigator) {
                    coordinatorLayout.findViewById<Toolbar>(R.id.toolbar).navigationIcon = overlayNavigator
                }
            }
        }

        if (statusbarTop < headerHeight) {
            // Fraction of the header scrolled past: with a 72px status bar and a 600px header,
            // 300px of scroll gives statusbarTop 372 and alpha (372 - 72) / 600 = 0.5.
            val faded = (statusbarTop - WindowUtils.getStatusBarHeight(context!!)) / headerHeight.toFloat()
            coordinatorLayout.findViewById<View>(R.id.statusScrim).alpha = faded

            // The context is cast to AppCompatActivity here, so the behaviour must be built with
            // an activity context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (context as AppCompatActivity).window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        } else {
            // Past the header the scrim is fully opaque, and the light status bar flag is added so
            // the status bar icons are drawn dark.
            coordinatorLayout.findViewById<View>(R.id.statusScrim).alpha = 1.0f

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (context as AppCompatActivity).window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }

    }

    /**
     * Accepts only when the axes are exactly vertical, so onNestedScroll runs only for vertical
     * nested scrolls.
     */
    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: RecyclerView, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL

    }

}
