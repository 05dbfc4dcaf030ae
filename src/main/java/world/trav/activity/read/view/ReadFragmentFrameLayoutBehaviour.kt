/*
 * Changes the read screen's top bar as the view with id readRecyclerView scrolls vertically inside
 * a CoordinatorLayout. It keeps two running offsets. Each starts at a system bar height and grows
 * by every consumed dy. Both are compared with a header height that is read on the first scroll.
 * The toolbar offset picks the white or the dark navigation arrow; the status bar offset sets the
 * statusScrim alpha and, on API 23 and up, the light status bar flag.
 */
package world.trav.activity.read.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import cc.jalralix.trav.R

import world.trav.util.Log
import world.trav.util.repo.WindowUtils

/**
 * The context is kept for resources and the toolbar icons, and it is cast to AppCompatActivity to
 * reach the window.
 */
class ReadFragmentFrameLayoutBehaviour(val context: Context?, attrs: AttributeSet?) :
        CoordinatorLayout.Behavior<FrameLayout>(context, attrs) {

    /**
     * Header height in pixels; 0 means it has not been read yet.
     */
    var headerHeight: Int = 0
    lateinit var whiteNavigator: Drawable
    lateinit var overlayNavigator: Drawable

    /**
     * Starts at the status bar height and then equals that height plus the total distance
     * scrolled; toolbarTop does the same with the action bar height.
     */
    var statusbarTop: Int = 0
    var toolbarTop: Int = 0

    constructor(context: Context) : this(context, null)

    /**
     * With a null context nothing is loaded and both offsets stay 0.
     */
    init {
        context?.let {
            whiteNavigator = ContextCompat.getDrawable(context, R.drawable.ic_baseline_arrow_white_24px)!!
            overlayNavigator = ContextCompat.getDrawable(context, R.drawable.ic_baseline_arrow_24px)!!
            statusbarTop = WindowUtils.getStatusBarHeight(context)
            toolbarTop = WindowUtils.getActionBarHeight(context)
        }
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: FrameLayout,
                                     directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        // Only vertical scrolls are accepted, so onNestedScroll never arrives for horizontal ones.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout,
                                child: FrameLayout, target: View,
                                dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {

        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)
        if (target.id == R.id.readRecyclerView) {

            // Read lazily and cached; the float pixel size is truncated by toInt.
            if (headerHeight == 0) {
                headerHeight = (context?.resources!!.getDimension(R.dimen.dim500dp)).toInt()
            }
            // Upward scrolls give a negative dy, so the offsets shrink again as the list returns
            // to the top.
            toolbarTop += dyConsumed
            statusbarTop += dyConsumed

            Log.i("toolbarTop $toolbarTop, statusbarTop $statusbarTop")

            if (toolbarTop < headerHeight) {
                context?.let {
                    // The drawables are compared by reference, so the icon is set only when it
                    // actually changes.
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
                // Alpha is the distance scrolled divided by the header height: with a 48 px status
                // bar and a 1000 px header, statusbarTop 298 gives (298 - 48) / 1000 = 0.25; the
                // flags leave out LIGHT_STATUS_BAR.
                val alpha = (statusbarTop - WindowUtils.getStatusBarHeight(context!!)).toFloat()/ headerHeight.toFloat()
                coordinatorLayout.findViewById<View>(R.id.statusScrim).alpha = alpha 
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    (context as AppCompatActivity).window.decorView.systemUiVisibility =  (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                }
            } else {
                // Past the header the scrim is fully opaque and LIGHT_STATUS_BAR is added, which
                // needs API 23.
                coordinatorLayout.findViewById<View>(R.id.statusScrim).alpha = 1.0F
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    (context as AppCompatActivity).window.decorView.systemUiVisibility =  (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                }
            }
        }
    }
}
