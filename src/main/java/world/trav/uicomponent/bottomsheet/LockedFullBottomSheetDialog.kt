package world.trav.uicomponent.bottomsheet

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View

/**
 * Full-height bottom-sheet dialog that cannot be dragged; it goes away through hideBottomSheet(),
 * back or cancel.
 */
class LockedFullBottomSheetDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {
    private var behavior: BottomSheetBehavior<View>? = null

    override fun onStart() {
        super.onStart()
        behavior = FullBottomSheetDialogFragment.expandFully(this)?.apply {
            isHideable = false
            // Replaces the dialog's own callback, so hiding cancels the dialog here.
            setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_DRAGGING -> state = BottomSheetBehavior.STATE_EXPANDED
                        BottomSheetBehavior.STATE_HIDDEN -> cancel()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
        }
    }

    /**
     * Slides the sheet out; the dialog is cancelled once it is hidden.
     */
    fun hideBottomSheet() {
        val behavior = behavior
        if (behavior == null) {
            cancel()
            return
        }
        behavior.isHideable = true
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }
}
