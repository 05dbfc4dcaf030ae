/*
 * Shows one entry as a scrolling list whose first row holds the entry's location and date,
 * followed by one row per image or text item in the order the entry lists them. init builds the
 * rows in resetData, and each row pairs a layout with a holder and a binding callback that calls
 * one of the open onBind methods. init then passes the rows and an InternalCallback to the
 * superclass init. Clicks from the bound views come back through that InternalCallback, which
 * captures the page given to init and sends them to the open on...Click hooks, or to the caller's
 * Callback for close. Subclasses change behaviour by overriding the binders, the image layout and
 * those hooks.
 */
package world.trav.activity.entry.view.v2

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.page.Date
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.page.Item
import cc.jalralix.trav.page.TextItem
import cc.jalralix.trav.util.Util

import java.util.ArrayList

import world.trav.activity.entry.view.EntryPhotoMosaicView
import world.trav.uicomponent.PhotoMosaicView
import world.trav.uicomponent.TouchInterceptedLayout
import world.trav.uicomponent.base.recyclerview.AppRecyclerView
import world.trav.util.Log

/**
 * Abstract although it declares no abstract members of its own; behaviour is supplied by
 * overriding the open methods below.
 */
abstract class BaseEntryView(
        context: Context,
        attrs: AttributeSet
): AppRecyclerView(
        context,
        attrs
) {

    /**
     * resetData reads items and createEntryInfo reads location and date; a null items list leaves
     * the view with only the info row.
     */
    abstract class EntryHolder {
        abstract val date: Date?
        abstract val location: Location?
        abstract val items: List<Item>?
    }

    interface Callback {

        /**
         * Receives the same page object that was passed to init, when the info row's close button
         * is tapped.
         */
        fun onCloseClick(page: EntryHolder)

    }

    /**
     * Data for the info row; createEntryInfo relies on the default showClose of false, so rows
     * built here keep the close button hidden.
     */
    class InfoHolder(
            var location: Location?,
            var date: Date?,
            var showClose: Boolean = false
    ): DataHolder()
    class TextHolder(
            val text: TextItem
    ): DataHolder()
    class ImageHolder(
            var image: ImageItem
    ): DataHolder()

    /**
     * One object serves as both the mosaic callback and the adapter's action callback, so clicks
     * from every row kind arrive at the routing built in init.
     */
    interface InternalCallback : PhotoMosaicView.Callback, AdapterActionCallback {
        fun onLocationClick(position: Int, location: Location?)
        fun onDateClick(position: Int, date: Date)
        fun onCloseClick()
        fun onGeoTagClick(position: Int, location: Location?)
    }

    interface PageChangeCallback {
        fun onChanged(page: EntryHolder)
    }

    // Data
    private var contentItems: ArrayList<ContentItem> = ArrayList()
    // Callback
    private var callback: Callback? = null
    private var pageChangedCallback: PageChangeCallback? = null
    /**
     * Assigned in init only after resetData has built the rows, and it captures the page of that
     * init call.
     */
    private var internalCallback: InternalCallback? = null


    /**
     * Replaces the row list rather than appending, so calling it again for another page drops the
     * old rows; the info row is always added first, so it sits at position 0.
     */
    private fun resetData(page: EntryHolder) {
        contentItems = ArrayList<ContentItem>()
        contentItems.add(
                createEntryInfo(page)
        )
        val entryItems = page.items
        // With no items, setContent and refreshAdapter are skipped; the info row alone still
        // reaches the superclass init call that follows in init.
        if (entryItems == null) {
            return
        }
        // Items that are neither ImageItem nor TextItem get no row.
        for (item in entryItems) {
            if (item is ImageItem) {

                contentItems.add(
                        ContentItem(
                                getImageItemLayout(),
                                ImageHolder(item),
                                object : DataBindingCallback {
                                    override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {
                                        onBindImage(data, actionCallback, view, position)
                                    }
                                }
                        )
                )
            }

            if (item is TextItem) {

                contentItems.add(
                        ContentItem(
                                getTextItemLayout(),
                                TextHolder(item),
                                object : DataBindingCallback {
                                    override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {
                                        onBindText(data, actionCallback, view, position)
                                    }
                                }
                        )
                )
            }
        }

        // Arrays are built from the list, so later changes to contentItems are not seen by the
        // adapter until setContent is called again.
        setContent(contentItems.toTypedArray())
        refreshAdapter()
    }

    private fun createEntryInfo(page: EntryHolder): ContentItem {
        return ContentItem(
                R.layout.list_item_entry_info,
                InfoHolder(page.location, page.date),
                object : DataBindingCallback {
                    override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {
                        onBindEntryInfo(data, actionCallback, view, position)
                    }
                }
        )
    }

    /**
     * data must be a TextHolder, or the cast throws; with a null actionCallback a tap only logs.
     */
    open fun onBindText(data: DataHolder, actionCallback: AdapterActionCallback?, view: View, position: Int) {
        val holder: TextHolder = data as TextHolder
        val callback: InternalCallback? = actionCallback as InternalCallback?
        view.findViewById<TextView>(R.id.text).text = holder.text.text
        view.findViewById<TextView>(R.id.text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.i("click on text")
                callback?.onItemClick(position, holder)
            }
        })
    }

    open fun onBindImage(
            data: DataHolder,
            actionCallback: AdapterActionCallback?,
            view: View,
            position: Int
    ) {
        val holder = data as ImageHolder
        val callback = actionCallback as InternalCallback?
        if (callback != null) {
            // The mosaic is set up only when a callback exists; it gets the image's subItem list
            // and the callback in its PhotoMosaicView.Callback role.
            view.findViewById<EntryPhotoMosaicView>(R.id.photoMosaic).init(holder.image.subItem, callback)
        }

        // A tagged image shows the geotag icon at full opacity, 255.
        if (holder.image.location != null) {
            view.findViewById<ImageView>(R.id.ivGeotag).imageAlpha = 255
            // A null name and an empty name are treated alike and leave the place name blank; the
            // menu is hidden in every branch.
            if (holder.image.location?.name != null && holder.image.location?.name != "") {
                view.findViewById<TextView>(R.id.imagePlaceName).text = holder.image.location?.name
                view.findViewById<LinearLayout>(R.id.photoframe_menu).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.imagePlaceName).text = ""
                view.findViewById<LinearLayout>(R.id.photoframe_menu).visibility = View.GONE
            }
        } else {
            // Dimmed, as the older entry list shows an untagged image (about 20%).
            view.findViewById<ImageView>(R.id.ivGeotag).imageAlpha = 50
            view.findViewById<TextView>(R.id.imagePlaceName).text = ""
            view.findViewById<LinearLayout>(R.id.photoframe_menu).visibility = View.GONE
        }

        // The whole image frame is the tap target; the holder goes to onItemClick, which init
        // routes to onImageItemClick.
        view.findViewById<TouchInterceptedLayout>(R.id.image_item_holder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.i("click on img")
                callback?.onItemClick(position, holder)
            }
        })

    }

    open fun onBindEntryInfo(data: DataHolder, actionCallback: AdapterActionCallback?, view: View, position: Int) {
        val holder = data as InfoHolder
        val callback = actionCallback as InternalCallback?

        if (holder.showClose) {
            // A tap calls onCloseClick, which init forwards to Callback.onCloseClick with its
            // page.
            view.findViewById<ImageView>(R.id.menu_close).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.menu_close).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    callback?.onCloseClick()
                }
            })
        } else {
            view.findViewById<ImageView>(R.id.menu_close).visibility = View.GONE
        }

        // The location text is hidden both when there is no location and when its name is empty.
        if (holder.location == null) {
            view.findViewById<TextView>(R.id.location).visibility = View.GONE
        } else {
            if (holder.location!!.name != null && holder.location!!.name.length > 0) {
                view.findViewById<TextView>(R.id.location).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.location).text = holder.location!!.name
            } else {
                view.findViewById<TextView>(R.id.location).visibility = View.GONE
                view.findViewById<TextView>(R.id.location).text = ""
            }
        }
        // The listener is attached even when the text is hidden, and the location it passes may be
        // null.
        view.findViewById<TextView>(R.id.location).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback?.onLocationClick(position, holder.location)
            }
        })

        // Copying the property into a local val lets the null check smart-cast it and fixes the
        // Date that the click listener captures.
        val date = holder.date
        if (date != null) {
            view.findViewById<TextView>(R.id.page_date).text = Util.getWebPrettyDate(date)
            view.findViewById<TextView>(R.id.page_date).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    callback?.onDateClick(position, date)
                }
            })
        }

    }

    /**
     * Text rows always use this layout; unlike the image layout it is private and cannot be
     * overridden.
     */
    private fun getTextItemLayout(): Int {
        return R.layout.edit_text
    }

    /**
     * Subclasses can override this to give image rows another layout, which must still contain the
     * view ids that onBindImage looks up.
     */
    open fun  getImageItemLayout(): Int {
        return R.layout.list_item_image
    }

    // Methods
    open fun onTextItemClick(
            dataHolder: TextHolder,
            position: Int,
            page: EntryHolder
    ) {

    }

    /**
     * Empty by default; it is reached only through the routing in init, with the page passed to
     * init.
     */
    open fun onImageItemClick(
            dataHolder: ImageHolder,
            page: EntryHolder,
            position: Int
    ) {

    }

    /**
     * Called for the onItemClick overload that carries paths rather than a holder.
     */
    open fun onImagePlaceHolderItemClick(position: Int, paths: Array<String>) {

    }

    open fun onEntryLocationClick(location: Location?, page: EntryHolder, position: Int) {

    }

    open fun onPageDateClick(date: Date, page: EntryHolder, position: Int) {

    }

    /**
     * The close routing built in init uses init's callback argument, not the value stored here.
     */
    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * resetData must run first, because the array passed to the superclass init below is built
     * from the rows it creates.
     */
    fun init(title: String, page: EntryHolder, callback: Callback) {
        resetData(page)
        internalCallback = object : InternalCallback {
            // A holder matches at most one check, so an InfoHolder tap triggers no hook.
            override fun onItemClick(position: Int, dataHolder: DataHolder) {
                if (dataHolder is TextHolder) {
                    onTextItemClick(dataHolder, position, page)
                }
                if (dataHolder is ImageHolder) {
                    onImageItemClick(dataHolder, page, position)
                }
            }

            override fun onCloseClick() {
                callback.onCloseClick(page)
            }

            override fun onLocationClick(position: Int, location: Location?) {
                onEntryLocationClick(location, page, position)
            }

            override fun onDateClick(position: Int, date: Date) {
                onPageDateClick(date, page, position)
            }

            override fun onItemClick(position: Int, paths: Array<String>) {
                onImagePlaceHolderItemClick(position, paths)
            }

            // Geotag clicks are accepted and ignored.
            override fun onGeoTagClick(position: Int, location: Location?) {
            }

        }
        // The title is only passed on here, together with a fresh array of the rows and the
        // routing callback.
        init(
                title,
                contentItems.toTypedArray(),
                actionCallback = internalCallback
        )
    }
}
