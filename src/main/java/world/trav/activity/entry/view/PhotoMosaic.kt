/*
 * Fills a recycler view with photo tiles. The nested adapter binds each sub item's uri to a cell,
 * loading existing files through Glide and showing a broken-image icon otherwise. The companion's
 * init attaches the adapter, then sizes the layout manager and item decoration from its item
 * count.
 */
package world.trav.activity.entry.view

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import cc.jalralix.trav.R
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.util.Util
import com.bumptech.glide.Glide
import world.trav.util.Log

/**
 * Deprecated: use EntryPhotoMosaicView instead.
 */
@Deprecated("use EntryPhotoMosaicView")
class PhotoMosaic : world.trav.uicomponent.PhotoMosaic() {

    class Adapter(
            private var context: Context,
            private var subItems: List<ImageItem.SubItem>,
            private var imagePaths: Array<String>,
            private var callback: Callback
    ) : AdapaterBase() {

        override fun getItemCount(): Int {
            return subItems.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val uri: Uri = subItems[position].uri
            Log.i("fill_image", "uri = " + uri)
            // Only uris whose file exists are loaded; any other uri falls to the placeholder
            // branch.
            if (Util.Uri.isFileExists(uri)) {
                Log.i("fill_image", uri.toString() + " does exist ")
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                try {
                    Glide.with(context).load(uri)
                            .centerCrop()
                            .crossFade()
                            .into(holder.imageView)
                } catch (e: Exception) {
                }

            } else {
                Log.i("fill_image", "uri doesn't exist ")
                // Clearing drops any pending Glide load on this recycled view, so a late result
                // cannot replace the broken-image icon.
                Glide.clear(holder.imageView)
                holder.imageView.setImageResource(R.drawable.ic_broken_image_white_48dp)
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
            holder.imageView.setOnClickListener {
                // Each tile passes its bound position together with the whole imagePaths array.
                callback.onItemClick(position, imagePaths)
            }
        }
    }

    companion object {

        /**
         * Sets up the recycler view with the adapter, its layout manager and item decoration.
         */
        fun init(context: Context, recyclerView: RecyclerView, adapter: Adapter) {
            recyclerView.adapter = adapter
            // Layout and decoration both use the adapter's item count read at this moment.
            recyclerView.layoutManager = LayoutManager.init(context, adapter.itemCount)
            recyclerView.addItemDecoration(ItemDecorationManager.init(adapter.itemCount))
        }
    }
}
