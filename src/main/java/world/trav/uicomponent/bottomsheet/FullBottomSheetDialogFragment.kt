package world.trav.uicomponent.bottomsheet

import android.app.Dialog
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.view.View
import android.view.ViewGroup

/**
 * Bottom-sheet dialog fragment whose sheet fills the screen and opens expanded; dragging it down
 * dismisses it.
 */
open class FullBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onStart() {
        super.onStart()
        expandFully(dialog)
    }

    companion object {
        /**
         * Stretches the dialog's sheet to the full height and expands it. Returns its behaviour,
         * or null when the dialog has no bottom sheet.
         */
        fun expandFully(dialog: Dialog?): BottomSheetBehavior<View>? {
            val sheet = dialog?.findViewById<View>(android.support.design.R.id.design_bottom_sheet) ?: return null
            sheet.layoutParams = sheet.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            return BottomSheetBehavior.from(sheet).apply {
                skipCollapsed = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
