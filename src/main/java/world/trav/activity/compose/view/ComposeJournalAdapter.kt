/*
 * Shows a diary's page list in a RecyclerView on the compose screen. Row 0 is always the diary
 * cover, the last row is always an empty bottom spacer, and every row between them is typed by the
 * class of its PageListItem's firstItem. getItemViewType picks the type, onCreateViewHolder
 * inflates one of four layouts, the ViewHolder looks up only the views that type uses, and
 * onBindViewHolder fills them directly or through the fill helpers. No editing happens here: every
 * click, long press, save or cancel is forwarded with its row position to the hosting Context,
 * which must implement Callback.
 */
package world.trav.activity.compose.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.app.ImageCacher
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.page.EditableTextItem
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.page.NewItem
import cc.jalralix.trav.page.NewTextItem
import cc.jalralix.trav.page.PageInfoItem
import cc.jalralix.trav.page.TextItem
import cc.jalralix.trav.page.UploadStatusItem
import cc.jalralix.trav.pageList.PageListItem
import cc.jalralix.trav.util.Util

import world.trav.App
import world.trav.uicomponent.PhotoMosaic
import world.trav.util.Log

/**
 * diaryId is used only as an argument to ImageCacher.fromCache when the preview paths of image
 * rows are resolved.
 */
class ComposeJournalAdapter (private val context: Context, private val diaryId: String, private val values: List<PageListItem>) : RecyclerView.Adapter<ComposeJournalAdapter.ViewHolder>() {

    /**
     * The cast runs at construction, so building the adapter with a Context that does not
     * implement Callback throws ClassCastException at once, not on the first click.
     */
    private val callback: Callback = context as Callback
    private var parent: ViewGroup? = null

    /**
     * Extends PhotoMosaic.Callback so that the same host object can also be handed to the photo
     * mosaic adapter of image rows. Many row actions arrive as onItemLongClick, including taps on
     * page info rows, text, the image menu and the cover fields.
     */
    interface Callback : PhotoMosaic.Callback {
        fun editLocationAct(position: Int, location: Location?)
        fun onNewItemDelete(position: Int)
        fun onNewImageItemSelect(position: Int)
        fun onNewTextItemSelect(position: Int)
        fun onItemShareClick(v: View, position: Int, uploadStatus: Int)
        fun onItemLongClick(position: Int)
        fun requestLocationAct(location: Location)
        fun onNewTextItemSave(position: Int, s: String?)
        fun onEditableTextItemCancel(position: Int, oriText: String?)
        fun onEditableTextItemSave(position: Int, newText: String)
        fun onEditableTextItemReady(position: Int, textView: TextView, editText: EditText)
        fun onNewTextItemCancel(position: Int)
        fun onUploadViewClick(enabled: Boolean)
        fun onCalendarViewClick()
        fun onShareDiaryViewClick()
        fun onInviteViewClick()
    }

    /**
     * Each holder looks up only the views its viewType uses. For the shared page_list_item_rl
     * layout it also hides the sections that type does not use, so one layout serves page info,
     * text, image and bottom rows. Reading a field left unset for a type throws
     * UninitializedPropertyAccessException, so bind code must read only the fields of the row's
     * own type.
     */
    class ViewHolder(val view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
        // cover
        internal lateinit var dateView: TextView
        internal lateinit var visibilityImageView: ImageView
        internal lateinit var visibilityTextView: TextView
        internal lateinit var descriptionView: TextView
        internal lateinit var uploadView: ImageView
        internal lateinit var calendarView: ImageView
        internal lateinit var shareDiaryView: ImageView
        internal lateinit var inviteView: ImageView

        // page info holder
        internal lateinit var pageOptionView: ImageView
        internal lateinit var locationView: TextView
        internal lateinit var geoLocationView: ImageView

        // text item
        internal lateinit var textView: TextView

        // image item
        internal lateinit var photoMosaic: RecyclerView
        internal lateinit var menuView: ImageView

        /**
         * Editable text, new text and new item rows set none of the lateinit fields and are bound
         * with direct findViewById calls.
         */
        init {
            if (viewType== COVER_TYPE) {
                this.dateView = view.findViewById(R.id.diaryDate)
                this.visibilityImageView = view.findViewById(R.id.visibilityImage)
                this.visibilityTextView = view.findViewById(R.id.diaryVisibility)
                this.descriptionView = view.findViewById(R.id.diaryDescription)
                this.uploadView = view.findViewById(R.id.uploadView)
                this.calendarView = view.findViewById(R.id.calenderView)
                this.shareDiaryView = view.findViewById(R.id.shareView)
                this.inviteView = view.findViewById(R.id.inviteView)
            }
            if (viewType== PAGE_INFO_TYPE) {
                // Page info rows keep only page_info_holder. Here dateView is the page date, not
                // the cover date.
                view.findViewById<View>(R.id.textItemHolder).visibility = View.GONE
                view.findViewById<View>(R.id.imageItemHolder).visibility = View.GONE
                view.findViewById<View>(R.id.emptySpace).visibility = View.GONE

                this.pageOptionView = view.findViewById(R.id.page_option)
                // Image alpha runs from 0 to 255, so 100 draws the option icon at about 40%
                // opacity.
                this.pageOptionView.setImageAlpha(100)

                this.dateView = view.findViewById(R.id.page_date)

                this.locationView = view.findViewById(R.id.location)
                this.geoLocationView = view.findViewById(R.id.entry_location)
            }
            if (viewType== TEXT_ITEM_TYPE) {
                view.findViewById<View>(R.id.page_info_holder).visibility = View.GONE
                view.findViewById<View>(R.id.imageItemHolder).visibility = View.GONE
                view.findViewById<View>(R.id.emptySpace).visibility = View.GONE

                this.textView = view.findViewById(R.id.tv)
            }
            if (viewType== IMAGE_ITEM_TYPE) {
                this.menuView = view.findViewById(R.id.ivMenu)
                // Only image rows show the menu icon, and a tap on it is reported as
                // onItemLongClick.
                this.menuView.visibility = View.VISIBLE
                view.findViewById<View>(R.id.page_info_holder).visibility = View.GONE
                view.findViewById<View>(R.id.textItemHolder).visibility = View.GONE
                view.findViewById<View>(R.id.emptySpace).visibility = View.GONE

                this.photoMosaic = view.findViewById(R.id.imageHolder)
            }
            // The bottom row hides all three content sections but keeps emptySpace, so only
            // spacing is left below the last page.
            if (viewType== BOTTOM_TYPE) {
                view.findViewById<View>(R.id.page_info_holder).visibility = View.GONE
                view.findViewById<View>(R.id.textItemHolder).visibility = View.GONE
                view.findViewById<View>(R.id.imageItemHolder).visibility = View.GONE
            }
        }
    }

    /**
     * Position checks run before the type checks. A list of one item therefore reports COVER_TYPE,
     * and a list of two items has no middle rows: position 0 is the cover and position 1 is the
     * bottom. For middle rows the first matching class check decides the type.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return COVER_TYPE
        if (position == values.size - 1) return BOTTOM_TYPE;
        if (values[position].firstItem is PageInfoItem) return PAGE_INFO_TYPE
        if (values[position].firstItem is TextItem) return TEXT_ITEM_TYPE
        if (values[position].firstItem is ImageItem) return IMAGE_ITEM_TYPE
        if (values[position].firstItem is EditableTextItem) return EDITABLE_TEXT_ITEM_TYPE
        if (values[position].firstItem is NewItem) return NEW_ITEM_TYPE
        if (values[position].firstItem is NewTextItem) return NEW_TEXT_ITEM_TYPE

        return position // this should not happen
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Keeps the first parent it sees; later calls do not replace it.
        if (this.parent == null) this.parent = parent
        Log.i(App.LOG_I, "create view holder type: ${viewType}")

        if (viewType == COVER_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.page_list_cover2, parent, false)
            return ViewHolder(view, viewType)
        }

        // Editable text rows and new text rows share one layout; onBindViewHolder decides which
        // listeners and text they get.
        if (viewType == EDITABLE_TEXT_ITEM_TYPE || viewType == NEW_TEXT_ITEM_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_item_new_text2, parent, false)
            return ViewHolder(view, viewType)
        }

        if (viewType == NEW_ITEM_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_item_new_item, parent, false)
            // The divider is made visible each time a new item row is inflated.
            val divider = view.findViewById<View>(R.id.divider)
            divider.visibility = View.VISIBLE
            return ViewHolder(view, viewType)
        }

        // Page info, text, image and bottom rows all share this layout; the ViewHolder hides the
        // sections each type does not use.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.page_list_item_rl, parent, false)
        return ViewHolder(view, viewType)
    }

    /**
     * Listeners are rebuilt on every bind and capture the position passed to that bind. The lint
     * suppression silences the warning about using this position parameter inside listeners.
     */
    @SuppressLint("RecyclerView")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.i(App.LOG_I, "binds view holder on position: " + position)
        // Every position passed here indexes values, because getItemCount returns values.size.
        val item = values[position]

        // empty space at bottom
        if (position == values.size -1) return

        // The bottom row has already returned and gets no long-press listener. The new item and
        // new text branches, and fillEditableText, remove this listener again by setting it to
        // null.
        holder.view.setOnLongClickListener(object: View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                Log.i(App.LOG_I, "on long click")
                callback.onItemLongClick(position)
                return true
            }
        })

        // cover
        if (position ==  0) {
            // The cover is chosen by position alone, before any type check, so row 0 is filled as
            // a cover whatever its firstItem is.
            fillCover(holder, item)
            return
        }

        // page info
        if (item.firstItem is PageInfoItem) {
            fillPageInfo(holder, item)

            // On page info rows a plain tap also calls onItemLongClick, so a tap and a long press
            // do the same thing.
            holder.view.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    callback.onItemLongClick(position)
                }
            })
            return
        }

        // text item
        if (item.firstItem is TextItem) {
            // Text rows put the tap listener on textView rather than on the whole row; a tap on
            // the text then does the same as a long press.
            holder.textView.text = (item.firstItem as TextItem).text
            holder.textView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    callback.onItemLongClick(position)
                }
            })
            return
        }

        // image
        if (item.firstItem is ImageItem) {
            fillImageItem(position, holder, item)
            return
        }

        // editable text item, same as the new text item
        if (item.firstItem is EditableTextItem) {
            fillEditableText(holder, position, item)
            return
        }

        if (item.firstItem is NewItem) {
            // New item rows have their own delete, add text and add photo buttons, so the row-wide
            // long press is removed.
            holder.view.setOnLongClickListener(null)

            val delete = holder.view.findViewById<View>(R.id.menu_delete)
            delete.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    callback.onNewItemDelete(position)
                }
            })

            val newText = holder.view.findViewById<View>(R.id.add_text)
            newText.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    callback.onNewTextItemSelect(position)
                }
            })

            val newImage = holder.view.findViewById<View>(R.id.add_photo)
            newImage.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    callback.onNewImageItemSelect(position)
                }
            })

            return
        }

        if (item.firstItem is NewTextItem) {
            // Mirrors fillEditableText with two differences. Delete calls onNewTextItemCancel
            // without any original text. Done passes the raw EditText text and uses the result of
            // Util.trimEnding only to reject empty input, while fillEditableText passes the
            // trimEnding result itself.
            holder.view.setOnLongClickListener(null)

            val oriText = (item.firstItem as NewTextItem).text
            val textView = holder.view.findViewById<TextView>(R.id.textItemHolder)
            // The TextView is shown and the EditText is hidden, but both are loaded with the same
            // text before they are handed to onEditableTextItemReady.
            textView.visibility = View.VISIBLE
            textView.text = oriText

            val editText_et = holder.view.findViewById<EditText>(R.id.edittextItemHolder)
            editText_et.visibility = View.GONE
            editText_et.setText(oriText)

            val delete = holder.view.findViewById<View>(R.id.deleteMenu)
            delete.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    callback.onNewTextItemCancel(position)
                }
            })

            holder.view.findViewById<View>(R.id.doneMenu).setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    if (Util.trimEnding(editText_et.text.toString()).isNotEmpty()) {
                        callback.onNewTextItemSave(position, editText_et.text.toString())
                    }
                }
            })

            // Runs on every bind, after the listeners are set, and passes both views to the host.
            callback.onEditableTextItemReady(position, textView, editText_et)

        }
    }

    // fill editable text item with corresponding data
    private fun fillEditableText(holder: ViewHolder, position: Int, item: PageListItem) {
        // Like new text rows, editable rows drop the row-wide long press. Delete hands back
        // oriText, the text captured at this bind, not what was typed since then.
        holder.view.setOnLongClickListener(null)

        val oriText = (item.firstItem as EditableTextItem).text

        val textView = holder.view.findViewById<TextView>(R.id.textItemHolder)
        textView.visibility = View.VISIBLE
        textView.text = oriText

        val editText = holder.view.findViewById<EditText>(R.id.edittextItemHolder)
        editText.visibility = View.GONE
        editText.setText(oriText)

        holder.view.findViewById<View>(R.id.deleteMenu).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                callback.onEditableTextItemCancel(position, oriText)
            }
        })

        holder.view.findViewById<View>(R.id.doneMenu).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val text = Util.trimEnding(editText.text.toString())
                // An empty result is dropped without feedback, so pressing done on blank input
                // calls nothing.
                if (text.isNotEmpty()) {
                    callback.onEditableTextItemSave(position, text)
                }
            }
        })

        callback.onEditableTextItemReady(position, textView, editText)
    }

    private fun fillPageInfo(holder: ViewHolder, item: PageListItem) {
        // set location
        val location = (item.firstItem as PageInfoItem).location
        // The label and its icon stay hidden unless the location has a non-empty name. Both are
        // set on every bind because a recycled holder keeps the visibility from its previous row.
        if (location == null || location.name == null || location.name.isEmpty()) {
            holder.locationView.visibility = View.GONE
            holder.geoLocationView.visibility = View.GONE
        } else {
            holder.locationView.visibility = View.VISIBLE
            holder.geoLocationView.visibility = View.VISIBLE
            holder.locationView.text = (item.firstItem as PageInfoItem).location.name
        }

        // set date
        val date = item.firstItem.text
        // firstItem.text is shown as the page date. Only null selects the italic no_time
        // placeholder; an empty string is shown as a blank date in normal style.
        if (date != null) {
            // if page has date, then show it
            holder.dateView.text = date
            holder.dateView.setTypeface(null, Typeface.NORMAL)
        } else  {
            // otherwise show no time
            holder.dateView.setText(R.string.no_time)
            holder.dateView.setTypeface(null, Typeface.ITALIC)
        }
    }

    // fill image item with list of images
    private fun fillImageItem(position: Int, holder: ViewHolder, item: PageListItem) {
            val imageItem = item.firstItem as ImageItem

            // create image preview
            val numberOfPreviewItems: Int = if (imageItem.subItem.size < 5) {
                imageItem.subItem.size
            } else {
                5
            }
            Log.i("fill_image", "position = $position")
            val paths = mutableListOf<String>()
            for (i in 0 until numberOfPreviewItems) {
                // Each preview URI is passed through ImageCacher.fromCache for this diary and then
                // turned into a path string by getPath.
                val path = getPath(ImageCacher.fromCache(context, diaryId, imageItem.subItem[i].uri))
                paths.add(path)
                Log.i("fill_image", "path = $path")
            }
            val pathArray = paths.toTypedArray()
            // PhotoMosaic.init comes from the uicomponent import, while the Adapter is the
            // PhotoMosaic in this package. The fully qualified name tells the two apart.
            PhotoMosaic.init(context, holder.photoMosaic, world.trav.activity.compose.view.PhotoMosaic.Adapter(context, imageItem.subItem, pathArray, callback))

            // create location area
            val geoTag = holder.view.findViewById<ImageView>(R.id.imageGeoTag)
            val location = imageItem.location
            val placeName = holder.view.findViewById<View>(R.id.imagePlaceName)
            // The label starts hidden on each bind. It is shown only for a named location or for
            // the tag_a_place prompt. A location whose name is null or empty leaves it hidden, but
            // the geo tag icon still opens editLocationAct.
            placeName.visibility = View.INVISIBLE
            if (location != null) {
                // Full alpha marks an image that has a location; 50 out of 255 dims the icon when
                // there is none.
                geoTag.imageAlpha = 255

                if (location.name != null && location.name != "") {
                    holder.view.findViewById<View>(R.id.imagePlaceName).visibility = View.VISIBLE
                    holder.view.findViewById<TextView>(R.id.imagePlaceName).text = location.name
                    holder.view.findViewById<View>(R.id.imagePlaceName).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            callback.editLocationAct(position, location)
                        }
                    })
                }
            } else {
                geoTag.imageAlpha = 50
                holder.view.findViewById<View>(R.id.imagePlaceName).visibility = View.VISIBLE
                holder.view.findViewById<TextView>(R.id.imagePlaceName).setText(R.string.tag_a_place)
                holder.view.findViewById<View>(R.id.imagePlaceName).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // location is null in this branch, so editLocationAct receives null.
                        callback.editLocationAct(position, location)
                    }
                })
            }
            geoTag.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    callback.editLocationAct(position, location)
                }
            })

            // menu button
            holder.menuView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    callback.onItemLongClick(position)
                }
            })
    }

    // fill cover with diary information
    private fun fillCover(holder: ViewHolder, item: PageListItem) {
        // The cover item keeps its data at fixed indices: 0 must be an ImageItem, 4 the date, 5
        // the visibility, 6 the description and 7 the upload status. A wrong class at index 4 to 7
        // throws ClassCastException. A wrong class at index 0 only logs and returns, so the cover
        // views stay unfilled and get no listeners.
        if (item.getItem(0) !is ImageItem) {
            Log.wtf(App.LOG_I, "item at index of 0 is not cover")
            return
        }

        // set date
        val date = item.getItem(4) as TextItem
        holder.dateView.text = date.text

        // set visibility
        val visibility = item.getItem(5) as TextItem
        holder.visibilityTextView.text = visibility.text
        // There are three cases. An empty string hides the icon, "public" shows the public icon,
        // and null or any other text shows the lock icon. For example, null fails the first test,
        // is not "public", and so gets the lock.
        if (visibility.text != null && visibility.text == "") {
            holder.visibilityImageView.visibility = View.GONE
        } else {
            holder.visibilityImageView.visibility = View.VISIBLE
            if (visibility.text == "public") {
                holder.visibilityImageView.setImageResource(R.drawable.ic_public_24px)
            } else {
                holder.visibilityImageView.setImageResource(R.drawable.ic_lock_24px)
            }
        }


        // set description
        val description = item.getItem(6) as TextItem
        holder.descriptionView.text = description.text
        // The description is drawn in italics only while it equals the
        // tap_to_edit_diary_description placeholder string.
        if (description.text != null && description.text ==  context.getString(R.string.tap_to_edit_diary_description)) {
            holder.descriptionView.setTypeface(null, Typeface.ITALIC)
        } else {
            holder.descriptionView.setTypeface(null, Typeface.NORMAL)
        }
        holder.descriptionView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                callback.onItemLongClick(0)
            }

        })

        // set upload status
        val uploadStatus = item.getItem(7) as UploadStatusItem
        // A completed upload dims the icon to 100 out of 255; every other status shows it at full
        // alpha.
        if (uploadStatus.status == UploadStatusItem.STATUS_UPLOAD_COMPLETED) {
            holder.uploadView.imageAlpha = 100
        } else {
            holder.uploadView.imageAlpha = 255
        }
        holder.uploadView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // Passes true only for STATUS_TO_UPLOAD. A status that is neither that nor
                // completed shows a full-alpha icon but reports false. The status read is the one
                // captured at bind time.
                callback.onUploadViewClick(uploadStatus.status == UploadStatusItem.STATUS_TO_UPLOAD)
            }

        })

        holder.calendarView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                callback.onCalendarViewClick()
            }

        })

        holder.shareDiaryView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                callback.onShareDiaryViewClick()
            }
        })

        // listener
        holder.visibilityTextView.setOnClickListener(object: View.OnClickListener{
            // The description, the visibility text and the visibility icon all report
            // onItemLongClick(0), the same call as a long press on the cover.
            override fun onClick(p0: View?) {
                callback.onItemLongClick(0)
            }
        })
        holder.visibilityImageView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                callback.onItemLongClick(0)
            }

        })

        // invitation
        holder.inviteView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                callback.onInviteViewClick()
            }
        })
    }

    /**
     * The count includes the cover row and the bottom row, since both are entries of values.
     */
    override fun getItemCount(): Int = values.size

    /**
     * Used by fillImageItem to turn the URIs returned by the image cache into path strings for the
     * mosaic.
     */
    private fun getPath(uri: Uri) : String {
        return Util.Uri.getPath(uri)
    }

    /**
     * View type ids. They only need to be distinct, since getItemViewType, onCreateViewHolder and
     * ViewHolder only compare against them.
     */
    companion object {
        private const val COVER_TYPE = 0
        private const val PAGE_INFO_TYPE = 1
        private const val TEXT_ITEM_TYPE = 2
        private const val IMAGE_ITEM_TYPE = 3
        private const val BOTTOM_TYPE = 4
        private const val EDITABLE_TEXT_ITEM_TYPE = 5
        private const val NEW_ITEM_TYPE = 6
        private const val NEW_TEXT_ITEM_TYPE = 7
    }
}
