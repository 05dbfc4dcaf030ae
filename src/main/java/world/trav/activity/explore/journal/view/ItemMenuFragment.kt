/*
 * Shows one journal item (its text or its first image) in a bottom sheet, with a love toggle, a
 * comment input and a list of comments. onCreateDialog builds the views from the fragment
 * arguments and keeps the nested DATA bundle in inputData. It then calls loadComment, whose
 * ServerRequest result arrives in onComplete and is appended to commentItems, the list shared with
 * CommentAdapter. Love taps and posted comments go to the host through Callback, which onAttach
 * takes from the context. Posted comments are also added to the list at once. showMessage and
 * hideProgressBar fade the status text and the spinner over animeTime.
 */
package world.trav.activity.explore.journal.view

import android.animation.Animator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.explore.diary.MobileCommentJson
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.profile.UserProfile
import cc.jalralix.trav.util.AppRecyclerView
import cc.jalralix.trav.util.Util

import com.bumptech.glide.Glide
import com.google.gson.Gson

import world.trav.App
import world.trav.util.Log

class ItemMenuFragment : BottomSheetDialogFragment(), ServerRequest.Callback {
    /**
     * Fade duration used by every animation here; it is read in onCreateDialog before loadComment
     * runs.
     */
    private var animeTime: Int = 0
    private var callback: Callback? = null

    private var etComment: TextView? = null
    private var commentAdapter: CommentAdapter? = null
    private var commentMessage: TextView? = null
    /**
     * Holds only the nested DATA bundle, not the full arguments; loadComment reads diaryId, pageId
     * and itemId from it, and addComment hands it to the host.
     */
    private var inputData: Bundle? = null
    private var progressBar: ProgressBar? = null


    /**
     * The same list instance is given to CommentAdapter, so every change to it needs a matching
     * notify call on the adapter.
     */
    private val commentItems = ArrayList<AppRecyclerView.Item>()


    /**
     * The host context must implement Callback, because love taps and comment posts are forwarded
     * only through it.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            callback = context as Callback?
        } catch (e: ClassCastException) {
            throw ClassCastException(context!!.toString() +
                    " must implement Callback")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(activity!!)
        val view = View.inflate(context, R.layout.item_menu_bottomsheet3, null)
        dialog.setContentView(view)


        (view.parent as View).setBackgroundColor(ContextCompat.getColor(activity!!, android.R.color.transparent))
        // With skipCollapsed set, dragging the sheet down hides it instead of stopping at a
        // collapsed height.
        val behavior = BottomSheetBehavior.from(view.parent as View)
        behavior.skipCollapsed = true
        // Open the sheet fully expanded once it is shown
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // If no view with this id is found, the state is left unchanged and the sheet opens at
            // its default state.
            val bottomSheetInternal = bottomSheetDialog.findViewById<FrameLayout>(com.karumi.dexter.R.id.design_bottom_sheet)
            if (bottomSheetInternal != null) {
                val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetInternal)
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        etComment = view.findViewById<EditText>(R.id.etComment)
        view.findViewById<ImageView>(R.id.sendView).setOnClickListener {
            // Input left empty after trimEnding is ignored, and the field is not cleared.
            val comment = Util.trimEnding(etComment!!.text.toString())
            if (comment.isNotEmpty()) {
                addComment(comment)
                etComment!!.text = ""
            }
        }

        val commentList = view.findViewById<RecyclerView>(R.id.commentsList)
        commentList.layoutManager = LinearLayoutManager(activity)
        commentAdapter = CommentAdapter(activity!!, commentItems)
        commentList.adapter = commentAdapter
        progressBar = view.findViewById(R.id.progressBar)
        commentMessage = view.findViewById(R.id.commentMessage)
        commentMessage!!.visibility = View.GONE

        // This local shadows the field; the field is assigned the nested bundle further down.
        val inputData = this.arguments
        val textItem = view.findViewById<TextView>(R.id.textItem)
        val imageItem = view.findViewById<ImageView>(R.id.imageItem)
        val itemText = inputData!!.getString(ITEM_TEXT)
        if (itemText != null) {
            textItem.visibility = View.VISIBLE
            textItem.text = itemText
            imageItem.visibility = View.GONE
        }

        // Only the uri of the first sub item is loaded; when both text and image are given, the
        // image wins because this block runs second and hides textItem.
        val imageSubItem = inputData.getParcelableArrayList<ImageItem.SubItem>(ITEM_IMAGE)
        if (imageSubItem != null) {

            try {
                imageItem.visibility = View.VISIBLE
                Glide.with(this)
                        .load(imageSubItem[0].uri)
                        .crossFade()
                        .centerCrop()
                        .into(imageItem)
                textItem.visibility = View.GONE
            } catch (e: Exception) {
            }
        }

        // The tag holds the current love state: 1 loved, 0 not loved
        val loveView = view.findViewById<ImageView>(R.id.loveView)
        loveView.tag = 0
        // -1 marks a missing key; the tag then stays 0 and no tint is applied.
        if (inputData.getInt(LOVE_STATUS, -1) != -1) {
            loveView.tag = inputData.getInt(LOVE_STATUS)
            if (inputData.getInt(LOVE_STATUS) == 1) {
                loveView.setColorFilter(ContextCompat.getColor(context!!, R.color.colorAccent))
            } else {
                loveView.setColorFilter(ContextCompat.getColor(context!!, R.color.white))
            }
        }

        loveView.setOnClickListener {
            // The tag flips between 0 and 1, and the new state is reported, e.g. tag 0 becomes
            // accent tint, tag 1 and onLoveClick(1, ...).
            val state = it.tag as Int
            if (state == 0) {
                (it as ImageView).setColorFilter(ContextCompat.getColor(context!!, R.color.colorAccent))
                it.tag = 1
                callback!!.onLoveClick(1, inputData.getBundle(DATA))
            } else {
                (it as ImageView).setColorFilter(ContextCompat.getColor(context!!, R.color.white))
                it.tag = 0
                callback!!.onLoveClick(0, inputData.getBundle(DATA))
            }
        }

        // This must come before loadComment, which reads the ids from this field.
        this.inputData = inputData.getBundle(DATA)
        animeTime = Util.getConfigShortAnimTime(activity!!)

        loadComment()

        return dialog
    }

    /**
     * Builds the comment path from the three ids, e.g. d1, p2 and i3 give
     * api/m/diary/d1/page/p2/item/i3/comment. The reply comes back through onComplete with
     * COMMENT_REQUEST.
     */
    private fun loadComment() {

        val diaryId = inputData!!.getString("diaryId")
        val pageId = inputData!!.getString("pageId")
        val itemId = inputData!!.getString("itemId")

        val request = ServerRequest(activity, COMMENT_REQUEST, this)

        val commentTask = ServerRequest.Task()
        commentTask.api = "api/m/diary/$diaryId/page/$pageId/item/$itemId/comment"
        Log.i(App.LOG_I, "api call at " + commentTask.api)

        request.execute(commentTask)
    }

    /**
     * The host is told first, then the comment is appended locally at once with the user's local
     * profile image; nothing here waits for the server.
     */
    private fun addComment(comment: String) {
        callback!!.onPostCommentClick(comment, this.inputData)
        val userProfile = UserProfile.getInstance(activity)
        val userImage = userProfile.localProfileImage

        val commentItem = CommentItem(userImage, comment)
        commentItem.date = "just now"

        commentItems.add(commentItem)
        // The new item is the last one, so its index is size - 1.
        commentAdapter!!.notifyItemInserted(commentItems.size - 1)

        // Fades out any status text such as the first-comment prompt now that the list has an
        // entry.
        commentMessage!!.animate()
                .alpha(0f)
                .setDuration(animeTime.toLong())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}

                    override fun onAnimationEnd(animator: Animator) {
                        commentMessage!!.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animator: Animator) {}

                    override fun onAnimationRepeat(animator: Animator) {}
                })

        Util.hideKeyboard(etComment!!)
    }


    /**
     * A failed request, a missing body, unparsable JSON and an empty comment list each stop the
     * spinner, show their own message and return early.
     */
    override fun onComplete(requestCode: Int, success: Boolean?, data: Bundle) {
        if (requestCode == COMMENT_REQUEST) {
            if (!success!!) {
                hideProgressBar()
                showMessage(R.string.unable_to_load_comment)
                return
            }

            val returnString = data.getString("returnString")
            if (returnString == null) {
                hideProgressBar()
                showMessage(R.string.unable_to_load_comment)
                return
            }

            val mobileComment: MobileCommentJson = try {
                Gson().fromJson(returnString, MobileCommentJson::class.java)
            } catch (e: Exception) {
                hideProgressBar()
                showMessage(R.string.unable_to_parse_comment)
                return
            }

            if (mobileComment.comment == null
                    || mobileComment.comment!!.size == 0) {
                hideProgressBar()
                showMessage(R.string.be_the_first_to_comment)
                return
            }

            for (comment in mobileComment.comment!!) {

                // Each comment is expected to carry a user.
                val userImage = comment.user!!.picture
                val commentText = comment.comment
                val commentItem = CommentItem(userImage, commentText)
                try {
                    // If the date cannot be read or formatted, the item falls back to a fixed
                    // label instead of dropping the comment.
                    val date = Util.MobileDiaryJson.getStandardDate(comment.created_at)

                    val prettyDate = Util.getPrettyDate(date)
                    commentItem.date = prettyDate
                } catch (e: Exception) {
                    commentItem.date = "some time ago"
                }
                commentItems.add(commentItem)
            }


            commentMessage!!.visibility = View.GONE


            hideProgressBar()
            // Items are added to the end of commentItems, after any comments posted locally before
            // the reply, and the adapter is refreshed once at the end.
            commentAdapter!!.notifyDataSetChanged()
        }
    }


    /**
     * The view is made visible and faded in; the new text is set only when the fade ends, so any
     * earlier text shows during the fade.
     */
    private fun showMessage(stringResourceId: Int) {
        commentMessage!!.visibility = View.VISIBLE

        commentMessage!!.animate()
                .alpha(1f)
                .setDuration(animeTime.toLong())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}

                    override fun onAnimationEnd(animator: Animator) {
                        commentMessage!!.setText(stringResourceId)
                    }

                    override fun onAnimationCancel(animator: Animator) {}

                    override fun onAnimationRepeat(animator: Animator) {}
                })
    }

    /**
     * The bar fades to transparent and is set to GONE only when the animation ends.
     */
    private fun hideProgressBar() {

        progressBar!!.animate().alpha(0f)
                .setDuration(animeTime.toLong())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {

                    }

                    override fun onAnimationEnd(animator: Animator) {
                        this@ItemMenuFragment.progressBar!!.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animator: Animator) {

                    }

                    override fun onAnimationRepeat(animator: Animator) {

                    }
                })
    }

    /**
     * Implemented by the host context; data is the nested DATA bundle, and currentState is the new
     * love state, 0 or 1.
     */
    interface Callback {
        fun onLoveClick(currentState: Int, data: Bundle?)

        fun onPostCommentClick(comment: String, data: Bundle?)
    }


    /**
     * Argument keys: DATA is a nested bundle holding diaryId, pageId and itemId; ITEM_TEXT is a
     * string; ITEM_IMAGE is a parcelable list; LOVE_STATUS is an int.
     */
    companion object {
        val DATA = "data"
        val ITEM_TEXT = "itemText"
        val ITEM_IMAGE = "itemImage"
        val LOVE_STATUS = "loveStatus"
        /**
         * Request code that onComplete matches before handling a reply.
         */
        private var COMMENT_REQUEST = 1
    }
}
