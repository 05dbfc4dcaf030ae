package world.trav.uicomponent.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment

/**
 * Bottom-sheet dialog fragment shown in a LockedFullBottomSheetDialog: full height, not draggable.
 */
open class LockedFullBottomSheetDialogFragment : BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = LockedFullBottomSheetDialog(context!!, theme)
}
