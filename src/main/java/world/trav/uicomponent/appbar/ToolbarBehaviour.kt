/*
 * Fades a Toolbar as the AppBarLayout it depends on scrolls up. Each change to the app bar's top
 * recomputes the toolbar's alpha from the action bar height, which is read once at construction.
 */
package world.trav.uicomponent.appbar

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.view.View

import world.trav.util.repo.WindowUtils

class ToolbarBehaviour(val context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<Toolbar>(context, attrs) {

    /**
     * The distance over which the toolbar fades out; left at 0 when no context is supplied.
     */
    var actionBarHeight = 0
    init {
        if (context != null) {
            actionBarHeight = WindowUtils.getActionBarHeight(context)
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: Toolbar, dependency: View): Boolean {
        return dependency is android.support.design.widget.AppBarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: Toolbar, dependency: View): Boolean {
        // the larger the top (absolute value), the smaller  the alpha
        // the smaller the top, the larger the alpha
        val top = Math.abs(dependency.top)
        // Example: with actionBarHeight 168, a top of -84 gives 1 - 84/168 = 0.5, and a top of
        // -168 gives 0.
        val alpha = 1 - top.toFloat() / actionBarHeight
        child.alpha = alpha
        // False tells CoordinatorLayout that the toolbar's size and position did not change, only
        // its alpha.
        return false
    }
}
