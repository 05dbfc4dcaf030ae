/*
 * Shows comments in a RecyclerView, one row per item with a profile image, comment text and date.
 * Each item's viewType is also the layout resource inflated for it. Only the comment_item layout
 * has its views looked up and cached in the ViewHolder, and binding fills those views only for
 * CommentItem entries, loading the image with Glide.
 */
package world.trav.activity.explore.journal.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.util.AppRecyclerView

import com.bumptech.glide.Glide

import java.util.ArrayList

class CommentAdapter internal constructor(private val context: Context, private val items: ArrayList<AppRecyclerView.Item>) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates viewType as a layout id, so each item's viewType must name a layout.
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)

        val viewHolder = ViewHolder(v)

        if (viewType == R.layout.comment_item) {
            viewHolder.commentText = v.findViewById<TextView>(R.id.commentText)
            viewHolder.commentText!!.text = ""
            viewHolder.profileImage = v.findViewById<ImageView>(R.id.ivProfile)
            viewHolder.dateText = v.findViewById<TextView>(R.id.commentDate)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (items[position] is CommentItem) {
            // A Glide exception is caught so the comment and date below are still set.
            try {
                Glide
                        .with(context)
                        .load((items[position] as CommentItem).profileImage)
                        .into(holder.profileImage!!)
            } catch (e: Exception) {
            }

            holder.commentText!!.text = (items[position] as CommentItem).comment
            holder.dateText!!.text = (items[position] as CommentItem).date
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Caches row views; they stay null for layouts other than comment_item.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var commentText: TextView? = null
        internal var profileImage: ImageView? = null
        internal var dateText: TextView? = null
    }

}
