/*
 * Binds image sub-items into the shared PhotoMosaic component through its adapter base. If a
 * sub-item's uri points to an existing file, the image loads with Glide, center-cropped with a
 * cross-fade. Otherwise a broken-image icon is shown. The item count follows subItems, while a tap
 * passes the position together with the whole imagePaths array to the component's callback.
 */
package world.trav.activity.explore.journal.view

import android.content.Context
import android.widget.ImageView

import cc.jalralix.trav.R
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.util.Util

import com.bumptech.glide.Glide

class PhotoMosaic : world.trav.uicomponent.PhotoMosaic() {
    class Adapter(
        private var context: Context,
        private var subItems: List<ImageItem.SubItem>,
        private var imagePaths: Array<String>,
        private var callback: world.trav.uicomponent.PhotoMosaic.Callback) : world.trav.uicomponent.PhotoMosaic.AdapaterBase() {

        override fun getItemCount(): Int {
            return subItems.size
        }

        override fun onBindViewHolder(holder: world.trav.uicomponent.PhotoMosaic.ViewHolder, position: Int) {
            val uri = subItems[position].uri
            if (Util.Uri.isFileExists(uri)) {
                // The scale type is set on every bind because recycled holders may still carry
                // CENTER_INSIDE from a missing-file item.
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                try {
                    Glide.with(context)
                        .load(uri)
                        .centerCrop()
                        .crossFade()
                        .into(holder.imageView)
                } catch (e: Exception) {}
            } else {
                // Clearing cancels any Glide request still pending on this recycled view, so an
                // earlier load cannot replace the broken-image icon.
                Glide.clear(holder.imageView)
                holder.imageView.setImageResource(R.drawable.ic_broken_image_white_48dp)
                // CENTER_INSIDE keeps the icon at its own size instead of cropping it to fill the
                // cell.
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            }

            holder.imageView.setOnClickListener {
                callback.onItemClick(position, imagePaths)
            }
        }
    }
}
