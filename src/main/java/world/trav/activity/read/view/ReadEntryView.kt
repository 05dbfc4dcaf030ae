/*
 * Shows a diary entry for reading on top of BaseEntryView: no header, a footer, and image rows
 * bound with their own layout. Location and image-placeholder clicks go to the Callback given to
 * init, while clicks on a whole image row go to the adapter's InternalCallback. Until init has
 * run, the stored callback is null and those forwarded clicks are dropped.
 */
package world.trav.activity.read.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.map.Location

import world.trav.activity.entry.view.EntryPhotoMosaicView
import world.trav.activity.entry.view.v2.BaseEntryView
import world.trav.uicomponent.base.recyclerview.AppRecyclerView
import world.trav.util.Log

class ReadEntryView(context: Context, attrs: AttributeSet) : BaseEntryView(context, attrs) {
    /**
     * Receiver of reader clicks; it is null until init, and every forward uses a safe call, so
     * clicks before then do nothing.
     */
    private var callback: ReadEntryView.Callback? = null

    interface Callback {
        fun onImagePlaceHolderItemClick(path: String)
        fun onLocationClick(location: Location)
    }

    fun init(page: BaseEntryView.EntryHolder, callback: ReadEntryView.Callback) {
        // Close clicks are ignored in the reader, so the base view gets a callback whose only
        // method does nothing.
        val emptyCallback = object : BaseEntryView.Callback {
            override fun onCloseClick(page: BaseEntryView.EntryHolder) {
            }
        }
        init("", page, emptyCallback)
        this.callback = callback
    }

    override fun hasHeader(): Boolean {
        return false
    }

    override fun hasFooter(): Boolean {
        return true
    }

    override fun getFooterItem(): AppRecyclerView.FooterItem {
        return AppRecyclerView.FooterItem(R.layout.fragment_compose_entryview_footer, null)
    }

    override fun onEntryLocationClick(location: Location?, page: BaseEntryView.EntryHolder, position: Int) {
        // A null location is dropped, so the callback only ever receives a real Location.
        if (location != null) {
            callback?.onLocationClick(location)
        }
    }

    override fun onImagePlaceHolderItemClick(position: Int, paths: Array<String>) {
        // Throws if position lies outside paths; with three paths, only positions 0 to 2 reach the
        // callback.
        callback?.onImagePlaceHolderItemClick(paths.get(position))
    }

    override fun onBindImage(data: AppRecyclerView.DataHolder, actionCallback: AppRecyclerView.AdapterActionCallback?, view: View, position: Int) {
        // Casts without a check, so any other holder type bound here throws ClassCastException.
        val holder = data as BaseEntryView.ImageHolder
        val callback = actionCallback as BaseEntryView.InternalCallback?
        if (callback != null) {
            view.findViewById<EntryPhotoMosaicView>(R.id.photoMosaic).init(holder.image.subItem, callback)
        }
        if (holder.image.location != null) {
            view.findViewById<ImageView>(R.id.ivGeotag).setImageAlpha(0xFF)

            // A name is shown only when it is non-null and non-empty; otherwise the label is
            // cleared so a recycled row drops an old name. The menu is hidden in every branch.
            if (holder.image.location?.name != null && !holder.image.location?.name.equals("")) {
                view.findViewById<TextView>(R.id.imagePlaceName).setText(holder.image.location?.name)
                view.findViewById<LinearLayout>(R.id.photoframe_menu).setVisibility(View.GONE)
            } else {
                view.findViewById<TextView>(R.id.imagePlaceName).setText("")
                view.findViewById<LinearLayout>(R.id.photoframe_menu).setVisibility(View.GONE)
            }
        } else {
            // Dimmed, so a recycled row does not keep the active icon of an earlier image.
            view.findViewById<ImageView>(R.id.ivGeotag).setImageAlpha(50)
            view.findViewById<TextView>(R.id.imagePlaceName).setText("")
            view.findViewById<LinearLayout>(R.id.photoframe_menu).setVisibility(View.GONE)
        }
        // The listener captures this bind's position and holder, and a later bind replaces it.
        view.findViewById<LinearLayout>(R.id.image_item_holder).setOnClickListener {
            Log.i("click on img read entry view")
            if (callback != null) {
                callback.onItemClick(position, holder)
            }
        }
    }

    override fun getImageItemLayout(): Int {
        return R.layout.read_list_item_image
    }
}
