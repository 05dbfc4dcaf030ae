/*
 * Displays a Page as a scrolling list and lets the user edit it through dialogs. The list has a
 * header row with the page's location and creation date, then one row for each image or text item.
 * resetData turns the Page into ContentItems, and each one pairs a layout with a holder and a bind
 * function. init installs an InternalCallback, and each bind function casts the adapter's action
 * callback to that type, so row clicks come back here and open a date, location, gallery or
 * text-editor dialog. Each dialog handler changes the Page and reports it to the
 * PageChangeCallback. It then rebuilds the whole list, refreshes one row or removes one row.
 */
package world.trav.activity.entry.view.v2

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.page.Date
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.page.Page
import cc.jalralix.trav.page.PageAct
import cc.jalralix.trav.page.TextItem
import cc.jalralix.trav.util.Util

import java.util.Arrays
import java.util.Calendar

import world.trav.activity.entry.view.EntryPhotoMosaicView
import world.trav.activity.gallery.view.GalleryFragment
import world.trav.activity.map.location.view.EditLocationFragment
import world.trav.activity.map.location.view.LocationFragment
import world.trav.activity.map.location.view.NewLocationFragment
import world.trav.activity.textEditor.view.TextEditorFragment
import world.trav.uicomponent.PhotoMosaicView
import world.trav.uicomponent.TouchInterceptedLayout
import world.trav.uicomponent.base.recyclerview.AppRecyclerView
import world.trav.uicomponent.datetimePicker.view.DatePickerFragment
import world.trav.util.Log

/**
 * Row views are recycled, so every bind function resets the text, visibility and listeners of each
 * view it touches instead of relying on layout defaults.
 */
open class EntryView(context: Context, attrs: AttributeSet) : AppRecyclerView(context, attrs) {
    /**
     * Stored by setCallback; the close click handled in init goes to the Callback passed to init
     * instead.
     */
    private var callback: Callback? = null
    private var internalCallback: InternalCallback? = null
    private var pageChangedCallback: PageChangeCallback? = null
    /**
     * Replaced with a fresh list by every resetData, so it always mirrors the Page as of the last
     * rebuild.
     */
    private var contentItems: ArrayList<AppRecyclerView.ContentItem> = ArrayList()

    /**
     * With the default of -1, the list scrolls to its last row. For example, a page with three
     * image or text items gives four rows, so it scrolls to index 3. adapter!! throws if no
     * adapter is attached yet.
     */
    fun refresh(page: Page, scrollToPosition: Int = -1) {
        resetData(page)
        refreshAdapter()

        var position = scrollToPosition
        if (position == -1) position = adapter!!.itemCount - 1

        smoothScrollToPosition(position)
    }

    /**
     * Row 0 is always the info header, and the page items follow in itemsView order. An item that
     * is neither ImageItem nor TextItem gets no row. List positions then equal the item index plus
     * one only while every item is an image or text item.
     */
    private fun resetData(page: Page) {
        contentItems = ArrayList()
        contentItems.add(createEntryInfo(page))

        for (item in page.itemsView) {
            if (item is ImageItem) {
                contentItems.add(
                        ContentItem(R.layout.list_item_image, ImageHolder(item), object : DataBindingCallback {
                            override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {
                                onBindImage(data, actionCallback, view, position)
                            }
                        }))
            }
            if (item is TextItem) {
                contentItems.add(
                        ContentItem(R.layout.edit_text, TextHolder(item), object : DataBindingCallback {
                            override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {
                                onBindText(data, actionCallback, view, position)
                            }
                        }))
            }
        }
        // The whole row set is handed over at once, so the caller must still refresh the adapter,
        // as refresh does.
        setContent(contentItems.toTypedArray())
    }

    private fun createEntryInfo(page: Page): ContentItem {
        // creationDate!! throws if the page has no creation date. showClose keeps its default of
        // false, so the header's close icon stays hidden for these rows.
        val holder = InfoHolder(page.location, page.creationDate!!)
        val callback = object : DataBindingCallback {
            override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {
                onBindEntryInfo(data, actionCallback, view, position)
            }
        }
        return ContentItem(R.layout.list_item_entry_info, holder, callback)
    }


    /**
     * The cast requires the adapter to pass back the InternalCallback installed by init, or null;
     * any other callback type throws ClassCastException.
     */
    fun onBindText(data: DataHolder, actionCallback: AdapterActionCallback?, view: View, position: Int) {
        val h = data as TextHolder
        val callback = actionCallback as InternalCallback?
        val text = h.text.text
        val textView = view.findViewById<TextView>(R.id.text)
        textView.text = text

        // The listener captures the position from this bind and reports it together with the
        // holder.
        view.findViewById<View>(R.id.text).setOnClickListener {
            Log.i("click on text")
            callback?.onItemClick(position, h)
        }
    }


    fun onBindImage(data: AppRecyclerView.DataHolder, actionCallback: AppRecyclerView.AdapterActionCallback?, view: View, position: Int) {
        val h = data as ImageHolder
        val callback = actionCallback as InternalCallback?
        var geotagView: ImageView
        // The mosaic is initialised only when a callback is present, so without one it keeps
        // whatever content the recycled view last had.
        callback?.let {
            val photosMosaicView = view.findViewById<EntryPhotoMosaicView>(R.id.photoMosaic)
            photosMosaicView.init(h.image.subItem, callback)
        }
        // Tagged images get a fully opaque geotag icon. The place name is shown only when it is
        // non-empty; otherwise it is cleared so a recycled row doesn't keep an old name. The photo
        // frame menu is hidden in every branch.
        if (h.image.location != null) {
            geotagView = view.findViewById<ImageView>(R.id.ivGeotag)
            geotagView.imageAlpha = 255

            if (h.image.location?.name != null && h.image.location?.name != "") {
                val placeNameView = view.findViewById<TextView>(R.id.imagePlaceName)
                placeNameView.text = h.image.location?.name
                var photoFrameMenu = view.findViewById<LinearLayout>(R.id.photoframe_menu)
                photoFrameMenu.visibility = View.GONE
            } else {
                val placeNameView = view.findViewById<TextView>(R.id.imagePlaceName)
                placeNameView.text = ""
                var photoFrameMenu = view.findViewById<LinearLayout>(R.id.photoframe_menu)
                photoFrameMenu.visibility = View.GONE
            }
        } else {
            // Dimmed, as the older entry list shows an untagged image (about 20%).
            geotagView = view.findViewById<ImageView>(R.id.ivGeotag)
            geotagView.imageAlpha = 50
            val placeNameView = view.findViewById<TextView>(R.id.imagePlaceName)
            placeNameView.text = ""
            var photoFrameMenu = view.findViewById<LinearLayout>(R.id.photoframe_menu)
            photoFrameMenu.visibility = View.GONE
        }

        // The tap target is the whole image item holder, not only the mosaic.
        view.findViewById<TouchInterceptedLayout>(R.id.image_item_holder).setOnClickListener {
            Log.i("click on img")
            callback?.onItemClick(position, h)
        }
    }

    fun onBindEntryInfo(data: AppRecyclerView.DataHolder, actionCallback: AppRecyclerView.AdapterActionCallback?, view: View, position: Int) {
        val holder = data as InfoHolder
        val callback = actionCallback as InternalCallback?

        if (holder.showClose) {
            var closeInfoView = view.findViewById<ImageView>(R.id.menu_close)
            closeInfoView.visibility = View.VISIBLE
            view.findViewById<View>(R.id.menu_close).setOnClickListener {
                callback?.onCloseClick()
            }
        } else {
            var closeInfoView = view.findViewById<ImageView>(R.id.menu_close)
            closeInfoView.visibility = View.GONE
        }

        // The location line shows only for a location with a non-empty name. A location without a
        // name is hidden just like a missing one.
        if (holder.location == null) {
            view.findViewById<View>(R.id.location).visibility = View.GONE
        } else {
            holder.location?.let { loc ->
                if (loc.name != null && loc.name.length > 0) {
                    view.findViewById<View>(R.id.location).visibility = View.VISIBLE
                    val locationView = view.findViewById<TextView>(R.id.location)
                    locationView.text = loc.name
                } else {
                    view.findViewById<View>(R.id.location).visibility = View.GONE
                    view.findViewById<TextView>(R.id.location).text = ""
                }
            }
        }
        // The listener is attached even while the location view is GONE, and it passes a null
        // location when none is set.
        view.findViewById<View>(R.id.location).setOnClickListener {
            callback?.onLocationClick(position, holder.location)
        }

        val dateEntry = view.findViewById<TextView>(R.id.page_date)
        // The date is formatted for display; the raw Date goes to the click callback so the picker
        // can start from it.
        dateEntry.text = Util.getWebPrettyDate(holder.date)
        view.findViewById<View>(R.id.page_date).setOnClickListener {
            callback?.onDateClick(position, holder.date)
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun setPageChangedCallback(callback: PageChangeCallback) {
        pageChangedCallback = callback
    }

    /**
     * Builds the rows first, then the callback, which captures this page. Every dialog handler
     * reached through it edits that same Page object.
     */
    fun init(title: String, page: Page, callback: Callback) {
        resetData(page)
        internalCallback = object : InternalCallback {
            override fun onCloseClick() {
                callback.onCloseClick(page)
            }

            override fun onLocationClick(position: Int, location: Location?) {
                this@EntryView.onEntryLocationClick(location, page, position)
            }

            // Geotag clicks and path-based item clicks are accepted but do nothing here.
            override fun onGeoTagClick(position: Int, location: Location?) {
            }

            override fun onDateClick(position: Int, date: Date) {
                this@EntryView.onPageDateClick(date, page, position)
            }

            override fun onItemClick(position: Int, paths: Array<String>) {
            }

            // Clicks are dispatched by holder type, and the info header never reaches this method.
            override fun onItemClick(position: Int, dataHolder: AppRecyclerView.DataHolder) {
                if (dataHolder is TextHolder) {
                    this@EntryView.onTextItemClick(dataHolder, position, page)
                }
                if (dataHolder is ImageHolder) {
                    this@EntryView.onImageItemClick(dataHolder, page, position)
                }
            }
        }
        init(title, contentItems.toTypedArray(), actionCallback = internalCallback)
    }

    /**
     * The current date goes in as a Parcelable argument so the picker opens on it. Every dialog
     * here requires the view's context to be an AppCompatActivity, or the cast throws.
     */
    fun onPageDateClick(date: Date, page: Page, position: Int) {
        val dialog = DatePickerFragment()
        val args = Bundle()
        args.putParcelable(DatePickerFragment.DATE, date)
        dialog.arguments = args
        dialog.setCallback(object : DatePickerFragment.Callback {
            override fun onDatePicked(c: Calendar, data: Bundle?) {
                onDateDialogDone(c, page, position)
            }
        })
        dialog.show((context as AppCompatActivity).supportFragmentManager, "datePicker")
    }

    /**
     * An existing location opens the editor, which offers both delete and done. A missing one
     * opens the new-location dialog, which offers only done. Both dialogs use the same fragment
     * tag.
     */
    fun onEntryLocationClick(location: Location?, page: Page, position: Int) {
        location?.let {
            val dialog = EditLocationFragment()
            dialog.setLocation(location)
            dialog.setOnDeleteListener(object : LocationFragment.OnDeleteListener {
                override fun onClick() {
                    onLocationDelete(page, position)
                }
            })
            dialog.setOnDoneListener(object : LocationFragment.OnDoneListener {
                override fun onClick(location: Location) {
                    onLocationDone(page, location, position)
                }
            })
            dialog.show((context as AppCompatActivity).supportFragmentManager, "location")
        }?: run {
            val dialog = NewLocationFragment()
            dialog.setOnDoneListener(object : LocationFragment.OnDoneListener {
                override fun onClick(location: Location) {
                    onLocationDone(page, location, position)
                }
            })
            dialog.show((context as AppCompatActivity).supportFragmentManager, "location")
        }
    }

    /**
     * The paths of the image's current sub-items are passed as "selected", and onGalleryDone later
     * compares the gallery's result against them.
     */
    fun onImageItemClick(dataHolder: ImageHolder, page: Page, position: Int) {
        val uris = ArrayList<String>()
        for (item in dataHolder.image.subItem) {
            uris.add(item.uri.path)
        }
        val selectedImages = uris.toTypedArray()
        val galleryDialog = GalleryFragment()
        PageAct.getPhotoBalance(page.imageCount)
        Log.i("selected image size ${selectedImages.size}")
        var bundle = Bundle()
        bundle.putStringArray("selected", selectedImages)
        galleryDialog.arguments = bundle
        galleryDialog.setCallback(object : GalleryFragment.Callback {
            override fun onDone(data: Array<String>) {
                onGalleryDone(data, selectedImages, dataHolder, position, page, galleryDialog)
            }

            override fun onDelete() {
                onGalleryDelete(page, dataHolder, position, galleryDialog)
            }

        })
        galleryDialog.show((context as AppCompatActivity).supportFragmentManager, "textEditor")
    }

    /**
     * The row position is passed along as "itemPosition" so that onTextEditorDone can tell which
     * row to refresh.
     */
    fun onTextItemClick(dataHolder: TextHolder, position: Int, page: Page) {
        val item = dataHolder.text
        val dialog = TextEditorFragment()
        var bundle = Bundle()
        bundle.putInt("itemPosition", position)
        bundle.putString("text", item.text)
        dialog.arguments = bundle
        dialog.setCallback(object : TextEditorFragment.Callback {
            override fun onDone(data: Bundle?) {
                onTextEditorDone(data, dataHolder, page)
            }

            override fun onDelete() {
                onTextEditorDelete(page, item, position)
            }

        })
        dialog.show((context as AppCompatActivity).supportFragmentManager, "textEditor")
    }

    /**
     * The page is updated first, then listeners are told, then the list is rebuilt. The rebuild
     * runs refresh with its default target, so the list scrolls to the last row after the header
     * changes. The same holds for the two location handlers below.
     */
    open fun onDateDialogDone(c: Calendar, page: Page, position: Int) {
        page.creationDate = Date.newDate(c.time)
        pageChangedCallback?.onChanged(page)
        updatePageInfoItem(position, page)
    }

    open fun onLocationDone(page: Page, location: Location, position: Int) {
        page.location = location
        pageChangedCallback?.onChanged(page)
        updatePageInfoItem(position, page)
    }

    open fun onLocationDelete(page: Page, position: Int) {
        page.location = null
        pageChangedCallback?.onChanged(page)
        updatePageInfoItem(position, page)
    }

    /**
     * The item is removed from the Page before its row is removed from the list, and only then is
     * the change reported. This handler also closes the gallery dialog itself.
     */
    open fun onGalleryDelete(page: Page, dataHolder: ImageHolder, position: Int, galleryFragment: GalleryFragment) {
        page.removeItem(dataHolder.image)
        removeItem(position)
        pageChangedCallback?.onChanged(page)
        galleryFragment.dismiss()
    }

    open fun onGalleryDone(data: Array<String>, selectedImages: Array<String>, dataHolder: ImageHolder, position: Int, page: Page, galleryFragment: GalleryFragment) {
        for (s in data) {
            Log.i("data: ${s}")
        }

        // Arrays.equals compares length, order and each element. For example, ["a","b"] against
        // ["b","a"] counts as a change and rewrites the URIs. The change listener fires whether or
        // not anything changed.
        if (!Arrays.equals(selectedImages,data)) {
            val uris = getUris(data)
            dataHolder.image.setUris(uris.toTypedArray())
            adapter!!.notifyItemChanged(position)
        }
        pageChangedCallback?.onChanged(page)
        galleryFragment.dismiss()
    }

    /**
     * The change is reported before the row is removed; the gallery delete handler uses the
     * opposite order.
     */
    open fun onTextEditorDelete(page: Page, textItem: TextItem, position: Int) {
        page.removeItem(textItem)
        pageChangedCallback?.onChanged(page)
        removeItem(position)
    }

    /**
     * data!! throws if the editor returns no bundle. The new text is written straight into the
     * shared TextItem, so the Page sees it without being rebuilt, and only the row read from
     * "itemPosition" is redrawn.
     */
    open fun onTextEditorDone(data: Bundle?, dataHolder: TextHolder, page: Page) {
        val text = data!!.getString("text")
        val itemPosition = data.getInt("itemPosition")
        dataHolder.text.text = text
        pageChangedCallback?.onChanged(page)

        adapter?.notifyItemChanged(itemPosition)
    }

    // Rebuilds the whole list; the position is not used.
    private fun updatePageInfoItem(position: Int, page: Page) {
        refresh(page)
    }

    /**
     * Merges the mosaic callback with the adapter action callback so that one object can serve
     * both the adapter rows and each EntryPhotoMosaicView.
     */
    private interface InternalCallback : PhotoMosaicView.Callback, AdapterActionCallback {
        fun onCloseClick()
        fun onLocationClick(position: Int, location: Location?)
        fun onGeoTagClick(position: Int, location: Location?)
        fun onDateClick(position: Int, date: Date)
    }

    /**
     * Converts each path with Util.Uri.getUri, keeping the input order, and logs every entry.
     */
    private fun getUris(data: Array<String>): ArrayList<Uri> {
        val uris = ArrayList<Uri>()
        for (s in data) {
            Log.i("data: ${s}")
            uris.add(Util.Uri.getUri(s))
        }
        return uris
    }

    /**
     * Header data for row 0. Its date must be non-null, unlike the Page's creationDate.
     */
    class InfoHolder(var location: Location?, var date: Date, var showClose: Boolean = false) : DataHolder()
    /**
     * Holds the page's own TextItem, so edits through it change the Page directly.
     */
    class TextHolder(val text: TextItem): DataHolder()
    class ImageHolder(var image: ImageItem): DataHolder()

    /**
     * Called after every date, location, image or text change or deletion made from this view.
     */
    interface PageChangeCallback {
        fun onChanged(page: Page)
    }

    interface Callback{
        fun onCloseClick(page: Page)
    }
}
