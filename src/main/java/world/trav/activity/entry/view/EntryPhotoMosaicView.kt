/*
 * A photo mosaic view for entry pages. init builds an adapter over the image sub-items, then a
 * layout manager and a single item decoration, both chosen from the item count. Each cell loads
 * its image with Glide or shows a broken-image icon. A tap reports the position and up to five
 * image paths to the callback.
 */
package world.trav.activity.entry.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import cc.jalralix.trav.R
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.util.Util

import com.bumptech.glide.Glide

import world.trav.uicomponent.PhotoMosaicView
import world.trav.util.Log

class EntryPhotoMosaicView(context: Context, attrs: AttributeSet) : PhotoMosaicView(context, attrs) {
    fun init(subItems : List<ImageItem.SubItem>, callback: PhotoMosaicView.Callback) {
        setCallback(callback)
        adapter = Adapter(context, subItems, callback)
        // Layout and decoration both depend on the adapter's item count, so they are set after the
        // adapter.
        layoutManager = LayoutManager.init(context, adapter!!.itemCount)
        // Decorations from an earlier init are removed first so that repeated calls don't stack
        // them.
        while (itemDecorationCount > 0) {
            if (getItemDecorationAt(0) != null)
                removeItemDecorationAt(0)
        }
        addItemDecoration(ItemDecorationManager.init(adapter!!.itemCount))
    }

    class Adapter(
            private var context: Context,
            private var subItems: List<ImageItem.SubItem>,
            private var callback: PhotoMosaicView.Callback
    ) : AdapterBase() {

        /**
         * Only the first five URIs are turned into paths. With seven sub-items, the array holds
         * five entries while the grid still shows seven cells.
         */
        private var imagePaths = subItems.let {
            val tmp: MutableList<String> = mutableListOf()
            var i = 0
            while (i < it.size && i < 5) {
                tmp.add(Util.Uri.getPath(it[i].uri))
                ++i
            }
            tmp.toTypedArray()
        }

        override fun getItemCount(): Int {
            return subItems.size
        }

        override fun onBindViewHolder(holder: PhotoMosaicView.ViewHolder, position: Int) {
            val uri = subItems[position].uri

            Log.i("fill_image", "uri = $uri")

            if (Util.Uri.isFileExists(uri)) {
                Log.i("fill_image", "$uri does exist ")
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                try {
                    Glide.with(context)
                            .load(uri)
                            .centerCrop()
                            .crossFade()
                            .into(holder.imageView)
                } catch (e: Exception) {
                }
            } else {
                Log.i("fill_image", "uri doesn't exist ")
                Glide.clear(holder.imageView)
                holder.imageView.setImageResource(R.drawable.ic_broken_image_white_48dp)
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
            holder.imageView.setOnClickListener {
                Log.i("fill_image", "click on image no. ${holder.adapterPosition}")
                // position is the value captured at bind time, while the log line reads the
                // holder's current adapter position.
                callback.onItemClick(position, imagePaths)
            }
        }
    }
}
