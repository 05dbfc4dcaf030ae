/*
 * Hooks the app bar into CoordinatorLayout so that it depends on any FrameLayout sibling.
 * Dependent-view changes, touch events and consumed nested-scroll distance are logged, and all
 * handling is left to the base behaviour.
 */
package world.trav.uicomponent.appbar

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import world.trav.util.Log

class AppBarLayoutBehaviour(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<AppBarLayout>(context, attrs) {
    override fun layoutDependsOn(parent: CoordinatorLayout, child: AppBarLayout, dependency: View): Boolean {
        // Every FrameLayout sibling counts as a dependency, so each of its layout changes triggers
        // onDependentViewChanged.
        return dependency is FrameLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: AppBarLayout, dependency: View): Boolean {
        Log.i("appbar", "depedentViewChanged...")
        return super.onDependentViewChanged(parent, child, dependency)

    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: AppBarLayout, ev: MotionEvent): Boolean {
        Log.i("appbar", "appbarlayout ontouch event")
        return super.onTouchEvent(parent, child, ev)
    }


    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: AppBarLayout, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        // The log runs after the base call, and dyConsumed is the distance the scrolling target
        // itself consumed, not the app bar.
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)
        Log.i("appbar", "appbarlayout dyConsumed " + dyConsumed)
    }


}
