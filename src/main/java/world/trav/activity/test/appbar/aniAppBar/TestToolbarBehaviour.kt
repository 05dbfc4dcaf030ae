/*
 * Fades a Toolbar as an AppBarLayout moves. CoordinatorLayout calls onDependentViewChanged
 * whenever the app bar changes. The toolbar's alpha is then set from how far the app bar's top has
 * moved, measured against the theme's action bar height.
 */
package world.trav.activity.test.appbar.aniAppBar

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import cc.jalralix.trav.R

import kotlin.math.abs

import world.trav.util.Log

class TestToolbarBehaviour(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<Toolbar>(
        context, attrs) {

    val context : Context? = context

    override fun onTouchEvent(parent: CoordinatorLayout, child: Toolbar, ev: MotionEvent): Boolean {
        Log.i("ontouch event")
        return super.onTouchEvent(parent, child, ev)
    }

    /**
     * Makes CoordinatorLayout report changes of any AppBarLayout sibling to this behaviour.
     */
    override fun layoutDependsOn(parent: CoordinatorLayout, child: Toolbar, dependency: View): Boolean {
        return dependency is AppBarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: Toolbar, dependency: View): Boolean {

        // For a 56px action bar and an app bar top of -28, alpha is 1 - 28 / 56 = 0.5.
        child.alpha = 1 - abs( dependency.top.toFloat() ) / getActionBarHeight()

        // Returns false because only alpha changes, not the toolbar's size or position.
        return false

    }

    /**
     * Resolves actionBarSize from the context's theme into pixels; returns 0 when there is no
     * context or the attribute does not resolve.
     */
    fun getActionBarHeight() : Int {
        val tv = TypedValue()
        var actionBarHeight = 0
        if (context != null) {
            if (context.theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics())
            }
        }
        return actionBarHeight
    }

}
