/*
 * Binds a list of image sub-items into the mosaic grid inherited from the uicomponent PhotoMosaic.
 * Each existing file is loaded through Glide, and a missing one shows a broken-image icon instead.
 * A tap passes the tapped position and the whole imagePaths array to the supplied callback.
 */
package world.trav.activity.compose.view

import android.content.Context
import android.widget.ImageView

import cc.jalralix.trav.R
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.util.Util

import com.bumptech.glide.Glide

import world.trav.util.Log

class PhotoMosaic : world.trav.uicomponent.PhotoMosaic() {
    class Adapter(
            private var context: Context,
            private var subItems: List<ImageItem.SubItem>,
            private var imagePaths: Array<String>,
            private var callback: Callback
    ) : AdapaterBase() {
        /**
         * There is one cell per sub-item, and imagePaths plays no part in the count.
         */
        override fun getItemCount(): Int {
            return subItems.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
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
                } catch(e: Exception) {
                }
            } else {
                Log.i("fill_image", "uri doesn't exist ")
                // Clearing first cancels any Glide load still pending from an earlier bind of this
                // recycled holder, so it cannot overwrite the placeholder.
                Glide.clear(holder.imageView)
                holder.imageView.setImageResource(R.drawable.ic_broken_image_white_48dp)
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
            holder.imageView.setOnClickListener {
                // position is the value captured when this holder was bound.
                callback.onItemClick(position, imagePaths)
            }
        }
    }
}
