package world.trav.uicomponent

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * LinearLayout that keeps every touch from its children, so a tap anywhere on it is its own click.
 */
class TouchInterceptedLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = true
}
