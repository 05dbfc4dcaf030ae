/*
 * Shows a floating action menu and checks every touch at the activity level, so that a press
 * outside the expanded menu collapses it before any view sees that press.
 */
package world.trav.activity.test

import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent

import cc.jalralix.trav.R

import kotlinx.android.synthetic.main.activity_fab.*

import world.trav.uicomponent.base.AppActivity

class FabActivity : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fab)
    }

    // A touch outside the expanded menu collapses it and is consumed.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (fabMenu.isExpanded) {
                val rect = Rect()
                // The visible area comes back in global coordinates, which is why the press is
                // tested with rawX and rawY rather than the view-relative x and y.
                fabMenu.getGlobalVisibleRect(rect)
                if (!rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    fabMenu.collapse()
                    // Skipping super means no view receives this down event, so the press that
                    // closes the menu does not also trigger whatever lies under it.
                    return false
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
