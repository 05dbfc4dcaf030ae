/*
 * Builds a bottom sheet with a rating bar and a comment field. The close icon and the submit
 * button run the same onClose handler with the current rating and trimmed comment. onClose sends a
 * request only when something was entered, then clears the profile's feedback flag and dismisses
 * the sheet either way.
 */
package world.trav.activity.feedback

import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.view.View
import android.widget.EditText
import android.widget.RatingBar

import cc.jalralix.trav.R
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.profile.UserProfile
import cc.jalralix.trav.util.Util

import world.trav.util.Log

/** Feedback sheet for the composer: it posts the rating and comment to api/m/user/{uid}/feedback itself, so no host callback is needed. */
class FeedbackBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(activity!!)
        val view = View.inflate(context, R.layout.feedback, null)
        dialog.setContentView(view)

        // The behavior belongs to the sheet's container, which is the inflated view's parent, so
        // it is read after setContentView.
        val behavior = BottomSheetBehavior.from(view.parent as View)
        behavior.peekHeight = resources.getDimensionPixelSize(R.dimen.dim180dp)

        val ratingBar = view.findViewById<RatingBar>(R.id.ratingBar)
        val comment = view.findViewById<EditText>(R.id.comment)
        // Trims every character up to and including a space from both ends, so a comment of only
        // blanks counts as empty.
        val close = View.OnClickListener { onClose(ratingBar.rating, comment.text.toString().trim { it <= ' ' }) }
        view.findViewById<View>(R.id.ivClose).setOnClickListener(close)
        view.findViewById<View>(R.id.submitButton).setOnClickListener(close)
        view.findViewById<View>(R.id.tellusmore).setOnClickListener { behavior.state = BottomSheetBehavior.STATE_EXPANDED }

        // Posted so that the keyboard is hidden after the view is attached rather than before.
        comment.post { Util.hideKeyboard(comment) }
        return dialog
    }

    /** Sends the feedback when there is a rating or a comment, stops asking for it, and closes the sheet. */
    private fun onClose(rating: Float, comment: String) {
        val app = activity!!.applicationContext
        val profile = UserProfile.getInstance(app)
        if (rating != 0f || comment != "") {
            val task = ServerRequest.Task()
            task.api = "api/m/user/${profile.id}/feedback"
            task.httpMethod = ServerRequest.HTTP_POST
            task.data = hashMapOf("type" to "edit", "rating" to rating.toString(), "comment" to comment)
            ServerRequest(app, 0, ServerRequest.Callback { _, success, data ->
                if (success) Log.i("feedback return string: ${data.getString(ServerRequest.RETURN_STRING)}")
                else Log.wtf("unable to send feedback ${data.getString(ServerRequest.ERROR_MESSAGE) ?: ""}")
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        }
        // The flag is cleared even when nothing was sent.
        profile.setShowFeedbackFlag(false)
        dismiss()
    }
}
