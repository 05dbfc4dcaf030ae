/*
 * Feeds a RecyclerView with a mixed list of date or text headers and gallery images, using one
 * view type for each. Images whose file exists are loaded with Glide, and a checkmark shows when
 * the item's isSelected is true. Taps are passed to Callback as the bound position. Selection
 * state lives on the GalleryImage items themselves, and `selected` reads it back by scanning the
 * list. addAll replaces the whole list and rebinds every row.
 */
package world.trav.activity.gallery.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.gallery.GalleryHeader
import cc.jalralix.trav.gallery.GalleryImage
import cc.jalralix.trav.gallery.GalleryItem
import cc.jalralix.trav.util.Util

import com.bumptech.glide.Glide

import java.io.File

import world.trav.util.Log

class GridAdapter(private val context: Context, private val callback: Callback) :
    RecyclerView.Adapter<GridAdapter.ViewHolder>() {

    /**
     * The list is owned here, but its elements are the caller's objects, so isSelected changes
     * made elsewhere appear on the next bind.
     */
    private val data = ArrayList<GalleryItem>()
    private var isActionMultiplePick = false

    override fun getItemViewType(position: Int): Int {
        return if (data[position] is GalleryHeader)
            ITEM_TYPE_HEADER
        else
            ITEM_TYPE_IMAGE
    }

    /**
     * Only the fields for the holder's view type are set. The other fields stay null, and
     * onBindViewHolder's !! would throw if the types were mismatched.
     */
    class ViewHolder : RecyclerView.ViewHolder {
        internal var header: TextView? = null
        internal var imgQueue: ImageView? = null
        internal var imgQueueCheckbox: ImageView? = null

        constructor(itemView: View) : super(itemView)
    }

    /**
     * Returns the selected images in list order. Headers are never included, and an empty or
     * unselected list gives an empty result.
     */
    val selected: ArrayList<GalleryItem>
        get() {
            val pItems = ArrayList<GalleryItem>()
            val len = data.size
            for (i in 0 until len) {
                if (data[i] is GalleryImage) {
                    if ((data[i] as GalleryImage).isSelected) {
                        pItems.add(data[i])
                    }
                }
            }
            return pItems
        }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridAdapter.ViewHolder {
        val holder: ViewHolder
        if (viewType == ITEM_TYPE_HEADER) {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.gallery_item_header2, parent, false)
            holder = ViewHolder(v)
            holder.header = v.findViewById(R.id.gallery_item_header)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.gallery_item2, parent, false)
            holder = ViewHolder(v)
            holder.imgQueue = v.findViewById(R.id.img_queue)
            holder.imgQueueCheckbox = v.findViewById(R.id.img_queue_checkbox)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.i("onBindViewHolder ")

        // The text comes from the date first, then from the header text, else it is blank. The
        // blank case matters because a recycled holder would otherwise keep an earlier header's
        // text.
        if (data[position] is GalleryHeader) {
            val header = data[position] as GalleryHeader
            val date = header.date
            val textView = holder.header!!
            if (date != null) {
                textView.text = Util.getPrettyDate(date)
            } else if (header.text != null) {
                textView.text = header.text
            } else {
                textView.text = ""
            }
        }

        if (data[position] is GalleryImage) {
            // The outer catch logs and skips any failing item, so one bad entry doesn't stop
            // binding.
            try {
                val image = data[position] as GalleryImage
                val originalPath = image.sdcardPath
                // Glide is called only for files that exist; for a missing file, the view is
                // cleared.
                if (File(originalPath).exists()) {
                    try {
                        val builder = Glide.with(context).load(originalPath).centerCrop().crossFade()
                        builder.into(holder.imgQueue!!)
                    } catch (e: Exception) {
                        Log.i("error rendering image " + e.toString())
                    }

                } else {
                    // Clearing cancels any pending load on the recycled view and drops its old
                    // bitmap, so a missing file shows no stale image.
                    Glide.clear(holder.imgQueue!!)
                    holder.imgQueue!!.setImageDrawable(null)
                }

                // Both branches set the visibility because recycled holders keep their last state.
                if (image.isSelected) {
                    holder.imgQueueCheckbox!!.visibility = View.VISIBLE
                } else {
                    holder.imgQueueCheckbox!!.visibility = View.GONE
                }

                // The position is captured at bind time. addAll and clear call
                // notifyDataSetChanged, so the rows rebind with current positions.
                holder.imgQueue!!.setOnClickListener {
                    callback.onItemClick(position)
                }
            } catch (e: Exception) {
                Log.i(e.toString())
            }

        }
    }

    fun setMultiplePick(isMultiplePick: Boolean) {
        isActionMultiplePick = isMultiplePick
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The old contents are cleared first, so the adapter holds exactly the given items and never a
     * merge.
     */
    fun addAll(files: ArrayList<GalleryItem>) {
        try {
            data.clear()
            data.addAll(files)
            notifyDataSetChanged()
            Log.i("add all")
        } catch (e: Exception) {
            Log.i("add all exception")
            e.printStackTrace()
        }

    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    companion object {
        const val ITEM_TYPE_HEADER = 1
        const val ITEM_TYPE_IMAGE = 2
    }

    interface Callback {
        fun onItemClick(position: Int)
    }
}
