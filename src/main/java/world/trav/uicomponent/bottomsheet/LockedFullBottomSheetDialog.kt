/*
 * Wraps the sheet in a behavior that refuses touches and nested scrolls, so the sheet stays
 * expanded at full height. onStart installs that behavior once and keeps it in the field.
 * hideBottomSheet makes the sheet hideable and moves it to STATE_HIDDEN, and the callback set in
 * onStart then cancels the dialog.
 */
package world.trav.uicomponent.bottomsheet

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.CoordinatorLayout
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * Full-height bottom-sheet dialog whose sheet cannot be dragged, so its content (a map) gets every
 * touch; it goes away through hideBottomSheet(), back or cancel.
 */
class LockedFullBottomSheetDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {
    /**
     * Null until onStart has found the sheet, which blocks a second install and sends
     * hideBottomSheet straight to cancel().
     */
    private var behavior: BottomSheetBehavior<View>? = null

    override fun onStart() {
        super.onStart()
        // onStart runs on every show; returning here keeps one behavior and one callback instead
        // of stacking new ones.
        if (behavior != null) return
        val sheet = findViewById<View>(android.support.design.R.id.design_bottom_sheet) ?: return
        val locked = LockedBehavior().apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
            setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // With touches refused, the sheet gets here through hideBottomSheet;
                    // cancelling turns the finished slide into a dismissal.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) cancel()
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
        }
        // Assigning the behavior through the CoordinatorLayout params replaces the one the base
        // dialog attached, which the cast expects to be there.
        sheet.layoutParams = (sheet.layoutParams as CoordinatorLayout.LayoutParams).apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
            behavior = locked
        }
        behavior = locked
    }

    /**
     * Slides the sheet out; the dialog is cancelled once it is hidden.
     */
    fun hideBottomSheet() {
        val behavior = behavior ?: return cancel()
        // The state change to STATE_HIDDEN needs a hideable behavior, so the flag goes first.
        behavior.isHideable = true
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private class LockedBehavior : BottomSheetBehavior<View>() {
        /**
         * Returning false leaves every touch to the sheet's content, so a drag on it never moves
         * the sheet.
         */
        override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: View, event: MotionEvent) = false

        override fun onTouchEvent(parent: CoordinatorLayout, child: View, event: MotionEvent) = false

        override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View,
                                         target: View, axes: Int, type: Int) = false
    }
}
