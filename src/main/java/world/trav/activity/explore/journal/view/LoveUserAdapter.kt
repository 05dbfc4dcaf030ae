/*
 * Shows an array of users in a RecyclerView grid, one row per user with a name and a picture
 * loaded by Glide, and reports taps back by row index. onCreateViewHolder inflates a row,
 * ViewHolder finds its two views once, and onBindViewHolder fills them from users[position]. The
 * Callback receives only the position, and the caller maps it back to its own array.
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
import cc.jalralix.trav.explore.list.model.DiaryJson

import com.bumptech.glide.Glide

class LoveUserAdapter(
    private val context: Context,
    private val users: Array<DiaryJson.User>,
    private val callback: Callback
) : RecyclerView.Adapter<LoveUserAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.love_user_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]

        holder.profileName.text = user.name
        // Any exception thrown while starting the picture load is swallowed, so the row still
        // shows the name and keeps its click listener.
        try {
            Glide.with(context)
                .load(user.picture)
                .centerCrop()
                .dontAnimate()
                .into(holder.profileImage)
        } catch (e: Exception) {}
        // The lambda captures the position at bind time, and that number is what the Callback
        // receives.
        holder.view.setOnClickListener { callback.onItemClick(position) }

    }

    override fun getItemCount(): Int {
        return users.size
    }

    inner class ViewHolder(internal val view: View) : RecyclerView.ViewHolder(view) {
        internal val profileImage: ImageView = view.findViewById(R.id.profileImage)
        internal val profileName: TextView = view.findViewById(R.id.profileName)
    }

    interface Callback {
        fun onItemClick(position: Int)
    }
}
