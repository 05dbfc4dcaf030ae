/*
 * Shows a bottom sheet that collects a star rating and a comment and passes both to the hosting
 * context. The host is captured as the Callback in onAttach, before onCreateDialog builds the
 * dialog and wires its buttons to it; the close icon and the submit button both report the current
 * rating and trimmed comment, and neither dismisses the sheet itself.
 */
package world.trav.uicomponent

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.view.View
import android.widget.EditText
import android.widget.RatingBar

import cc.jalralix.trav.R
import cc.jalralix.trav.util.Util

@Deprecated("use activity.feedback.FeedbackBottomSheet")
class FeedbackBottomSheet : BottomSheetDialogFragment() {

	interface Callback {
		fun onClose(rating: Float, comment: String)
	}

	private var callback: Callback? = null

	override fun onAttach(context: Context?) {
		super.onAttach(context)

		try {
			callback = context as Callback?
		} catch (t: Throwable) {
			throw ClassCastException(context!!.toString() + " must implement Callback")
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = BottomSheetDialog(activity!!)

		val view = View.inflate(context, R.layout.feedback, null)
		dialog.setContentView(view)

		// The content view's parent is the sheet container made by setContentView, so the behavior
		// is read after that call; the peek height sets the collapsed size and tellusmore expands
		// it.
		val parent = view.parent as View
		val behavior = BottomSheetBehavior.from(parent)
		behavior.peekHeight = resources.getDimensionPixelSize(R.dimen.dim180dp)

		val ratingBar = view.findViewById<RatingBar>(R.id.ratingBar)
		val comment = view.findViewById<EditText>(R.id.comment)

		view.findViewById<View>(R.id.ivClose).setOnClickListener { callback!!.onClose(ratingBar.rating, comment.text.toString().trim { it <= ' ' } ) }

		view.findViewById<View>(R.id.tellusmore).setOnClickListener { behavior.state = BottomSheetBehavior.STATE_EXPANDED }

		view.findViewById<View>(R.id.submitButton).setOnClickListener { callback!!.onClose(ratingBar.rating, comment.text.toString().trim { it <= ' ' }) }

		comment.post { Util.hideKeyboard(comment) }

		return dialog
	}

}
