/*
 * Binds a journal's list of ListItem rows to a RecyclerView: row 0 is the cover, the last row is a
 * bottom row, and rows between are page-info, text or image entries chosen by the class of the
 * row's firstItem. getItemViewType picks the type, onCreateViewHolder inflates either the cover
 * layout or the shared journal_item2 layout, and ViewHolder's init hides the sections of that
 * layout the type does not use and looks up only the views it needs. onBindViewHolder then routes
 * each row to fillCover, fillPageInfo or the text and image code, which fill in content and wire
 * clicks to the Callback that the hosting Context implements. Bind code mostly sets a view's state
 * in both branches of a condition, because a holder is reused for other rows of the same type.
 */
package world.trav.activity.explore.journal.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.page.PageInfoItem
import cc.jalralix.trav.page.TextItem
import cc.jalralix.trav.pageList.CoverItem
import cc.jalralix.trav.pageList.FollowStatusItem
import cc.jalralix.trav.pageList.ListItem
import cc.jalralix.trav.pageList.LoveStatusItem
import cc.jalralix.trav.util.Util

import com.bumptech.glide.Glide

import world.trav.App
import world.trav.uicomponent.PhotoMosaic
import world.trav.util.Log
import world.trav.util.TextUtils

class ViewJournalAdapter(private val context: Context, private val values: List<ListItem>)
    : RecyclerView.Adapter<ViewJournalAdapter.ViewHolder>() {
    /**
     * The Context must implement Callback, or constructing the adapter throws ClassCastException.
     */
    private val callback: Callback = context as Callback
    /**
     * Keeps the first parent passed to onCreateViewHolder; later calls do not replace it.
     */
    private var parent: ViewGroup? = null

    companion object {
        private val COVER_TYPE = 0
        private val PAGE_INFO_TYPE = 1
        private val TEXT_ITEM_TYPE = 2
        private val IMAGE_ITEM_TYPE = 3
        private val IMAGE_ITEM_TYPE1 = 31
        private val IMAGE_ITEM_TYPE2 = 32
        private val IMAGE_ITEM_TYPE3 = 33
        private val IMAGE_ITEM_TYPE4 = 34
        private val IMAGE_ITEM_TYPE5 = 35
        private val BOTTOM_TYPE = 4
        private val EDITABLE_TEXT_ITEM_TYPE = 5
        val NEW_ITEM_TYPE = 6
        private val NEW_TEXT_ITEM_TYPE = 7
    }

    /**
     * Order matters: position 0 is checked before the last position, so a one-item list gives
     * COVER_TYPE. For a list of size 4, row 0 is COVER_TYPE, row 3 is BOTTOM_TYPE, and rows 1 and
     * 2 are typed by their firstItem. A row whose firstItem matches none of the three classes gets
     * its own position as the type.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0)
            return COVER_TYPE
        if (position == values.size - 1)
            return BOTTOM_TYPE
        if (values[position].firstItem is PageInfoItem)
            return PAGE_INFO_TYPE
        if (values[position].firstItem is TextItem)
            return TEXT_ITEM_TYPE
        if (values[position].firstItem is ImageItem)
            return IMAGE_ITEM_TYPE
        return position
    }

    /**
     * The view type is passed on to ViewHolder so its init can pick the views for that type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (this.parent == null)
            this.parent = parent
        Log.i(App.LOG_I, "create view holder type: " + viewType)

        if (viewType == COVER_TYPE) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.page_list_cover3, parent, false)
            return ViewHolder(view, viewType)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.journal_item2, parent, false)
            return ViewHolder(view, viewType)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.i(App.LOG_I, "binds view holder on position: " + position)
        val item = values[position]
        // The last row is checked before row 0, so in a one-item list the cover holder is created
        // but never filled.
        if (position == values.size - 1)
            return
        if (position == 0) {
            fillCover(holder, item)
            return
        }
        if (item.firstItem is PageInfoItem) {
            fillPageInfo(holder, position, item)
            return
        }

        // The !! throws if a middle row that is not page info has a null firstItem. Rows whose
        // item has no id get no click listener.
        if (item.firstItem!!.id != null)
            // This reads adapterPosition at click time, so it still points at the right row after
            // items move. The listeners in fillPageInfo capture the position at bind time instead.
            holder.view.setOnClickListener { callback.onItemClick(holder.adapterPosition) }
        else
            holder.view.setOnClickListener(null)

        if (item.firstItem is TextItem) {
            // HTML special characters in the stored text are decoded before display.
            holder.textView.text = TextUtils.decodeHTMLSpecialChar((item.firstItem as TextItem).text)
            if (item.firstItem!!.id != null)
                holder.moreView.visibility = View.VISIBLE
            else
                holder.moreView.visibility = View.GONE
        } else if (item.firstItem is ImageItem) {
            fillImageItem(holder, item, position)
        }

    }

    /**
     * Both location views open the same location and share the long click. If the location is null
     * or its name is null or empty, both views are hidden and their listeners are left as they
     * were.
     */
    private fun fillPageInfo(holder: ViewHolder, position: Int, pageListItem: ListItem) {
        val location = (pageListItem.firstItem as PageInfoItem).location
        if (location != null && location.name != null && location.name!!.length > 0) {
            holder.locationView.visibility = View.VISIBLE
            holder.geoLocationView.visibility = View.VISIBLE
            holder.locationView.text = (pageListItem.firstItem as PageInfoItem).location.name
            holder.locationView.setOnClickListener { callback.requestLocationAct(location) }
            holder.locationView.setOnLongClickListener {
                callback.onItemLongClick(position)
                true
            }

            holder.geoLocationView.setOnClickListener { callback.requestLocationAct(location) }
            holder.geoLocationView.setOnLongClickListener {
                callback.onItemLongClick(position)
                true
            }
        } else {
            holder.locationView.visibility = View.GONE
            holder.geoLocationView.visibility = View.GONE
        }

        // The typeface is set in both branches because a recycled holder that last showed the
        // italic no-time text would otherwise keep italics.
        val s = pageListItem.firstItem!!.text
        if (s != null) {
            holder.dateView.text = s
            holder.dateView.setTypeface(null, Typeface.NORMAL)
        } else {
            holder.dateView.text = context.getString(R.string.no_time)
            holder.dateView.setTypeface(null, Typeface.ITALIC)
        }
    }

    /**
     * Each entry of paths is the path of the subItem at the same index. Every sub item must have a
     * uri, or the !! throws.
     */
    private fun fillImageItem(holder: ViewHolder, pageListItem: ListItem, position: Int) {
        val item = pageListItem.firstItem as ImageItem
        val paths = ArrayList<String>()
        for (i in item.subItem)
            paths.add(getPath(i.uri!!))
        // The mosaic adapter is the PhotoMosaic class in this package, named in full because the
        // imported PhotoMosaic is the uicomponent one. The nth path pairs with the nth subItem.
        PhotoMosaic.init(context, holder.photoMosaic,
                world.trav.activity.explore.journal.view.PhotoMosaic.Adapter(
                        context, item.subItem!!, paths.toTypedArray(), callback))

        // geo tag icon of the image item
        val geoTagView = holder.view.findViewById<ImageView>(R.id.ivGeotag)
        val location = item.location
        val nameView = holder.view.findViewById<TextView>(R.id.imagePlaceName)
        // Reset to INVISIBLE on each bind so a recycled holder does not show the previous row's
        // place name; it is shown only when the location has a non-empty name.
        nameView.visibility = View.INVISIBLE
        if (location != null) {
            geoTagView.imageAlpha = 255
            geoTagView.setOnClickListener { callback.requestLocationAct(location) }
            if (location.name != null && location.name != "") {
                nameView.visibility = View.VISIBLE
                nameView.text = location.name
            }
        } else {
            // With no location, the geotag icon is made fully transparent and its listener
            // removed.
            geoTagView.imageAlpha = 0
            geoTagView.setOnClickListener(null)
        }


        // The menu icon shows only for items with an id and sends the same onItemClick as tapping
        // the row.
        if (item.id == null)
            holder.menuView.visibility = View.GONE
        else {
            holder.menuView.visibility = View.VISIBLE
            holder.menuView.alpha = 1F
            holder.menuView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
            holder.menuView.setOnClickListener { callback.onItemClick(holder.adapterPosition) }
        }
    }

    /**
     * The cast throws ClassCastException if the row at position 0 is not a CoverItem.
     */
    private fun fillCover(holder: ViewHolder, coverItem: ListItem) {
        //cover
        val item = coverItem as CoverItem

        val imageItem = item.profileImage as ImageItem
        // The profile image is loaded only when the first sub item has a uri whose file exists;
        // otherwise profileView and its listener keep their earlier state.
        if (imageItem.subItem.size > 0 && imageItem.subItem[0].uri != null) {
            val uri = imageItem.subItem[0].uri
            if (isFileExists(uri!!)) {
                // The broken-image drawable is set before the Glide load, so it stays in place if
                // the load throws.
                holder.profileView.setImageResource(R.drawable.ic_broken_image_black_24dp)
                try {
                    Glide.with(context).load(getPath(uri)).centerCrop()
                            .dontAnimate()
                            .into(holder.profileView)
                } catch (e: Exception) {
                    // keep the placeholder image if loading fails
                }
                holder.profileView.setOnClickListener { callback.onAuthorClick() }
            }
        }

        holder.usernameView.text = (item.profileName as TextItem).text
        holder.usernameView.setOnClickListener { callback.onAuthorClick() }

        holder.dateView.text = (item.diaryDate as TextItem).text

        holder.descriptionView.text = (item.diaryDescription as TextItem).text
        val memo = context.getString(R.string.tap_to_edit_diary_description)

        // The description is in italics only when it equals the tap-to-edit prompt string, so real
        // text shows in the normal style.
        if ((item.diaryDescription as TextItem).text != null &&
                (item.diaryDescription as TextItem).text == memo)
            holder.descriptionView.setTypeface(null, Typeface.ITALIC)
        else
            holder.descriptionView.setTypeface(null, Typeface.NORMAL)

        val love = item.loveStatus
        holder.loveCountView.text = love.count.toString()
        // The !! throws if loveUsersClickable is null.
        if (item.loveUsersClickable!!) {
            holder.loveCountView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
            holder.loveCountView.setOnClickListener { callback.onLoveUsersClick() }
        }
        else {
            // The original text colours captured in ViewHolder init are restored. isClickable is
            // cleared as well, because setting a null listener does not undo the clickable flag
            // that an earlier non-null listener set.
            holder.loveCountView.setTextColor(holder.loveCountDefaultColors)
            holder.loveCountView.setOnClickListener(null)
            holder.loveCountView.isClickable = false
        }
        // Unknown status dims the heart to alpha 100 with no listener; STATUS_TO_LOVE shows the
        // outline heart and reports true; any other status shows the filled heart and reports
        // false.
        if (love.status == LoveStatusItem.STATUS_UNKNOWN) {
            holder.loveView.imageAlpha = 100
            holder.loveView.setOnClickListener(null)
            holder.loveView.setImageResource(R.drawable.ic_favorite_black_24dp)
        } else if (love.status == LoveStatusItem.STATUS_TO_LOVE) {
            holder.loveView.imageAlpha = 255
            holder.loveView.setImageResource(R.drawable.ic_favorite_border_black_24dp)
            holder.loveView.setOnClickListener { callback.onLoveViewClick(true) }
        } else {
            holder.loveView.imageAlpha = 255
            holder.loveView.setImageResource(R.drawable.ic_favorite_black_24dp)

            holder.loveView.setOnClickListener { callback.onLoveViewClick(false) }
        }

        val follow = item.followStatus
        // Same three-way pattern as the love icon: unknown is dimmed with no listener,
        // STATUS_TO_FOLLOW is grey and reports true, any other status uses the accent colour and
        // reports false.
        if (follow.status == FollowStatusItem.STATUS_UNKNOWN) {
            holder.followView.imageAlpha = 100
            holder.followView.setOnClickListener(null)
            holder.followView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
        } else if (follow.status == FollowStatusItem.STATUS_TO_FOLLOW) {
            holder.followView.imageAlpha = 255
            holder.followView.setColorFilter(ContextCompat.getColor(context, R.color.gray))
            holder.followView.setOnClickListener { callback.onFollowViewClick(true) }
        } else {
            holder.followView.imageAlpha = 255
            holder.followView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
            holder.followView.setOnClickListener { callback.onFollowViewClick(false) }
        }

        holder.calendarView.setOnClickListener { callback.onCalendarViewClick() }
    }

    override fun getItemCount(): Int = values.size

    /**
     * Extends PhotoMosaic.Callback so the same object can be handed to the mosaic adapter in
     * fillImageItem.
     */
    interface Callback : PhotoMosaic.Callback {
        fun requestLocationAct(location: Location?)
        fun onCalendarViewClick()
        fun onLoveViewClick(love: Boolean)
        fun onLoveUsersClick()
        fun onFollowViewClick(follow: Boolean)
        fun onAuthorClick()
        fun onItemClick(position: Int)
        fun onItemLongClick(position: Int)
    }

    /**
     * Both helpers delegate to Util.Uri.
     */
    private fun getPath(uri: Uri) : String {
        return Util.Uri.getPath(uri)
    }

    private fun isFileExists(uri: Uri) : Boolean {
        return Util.Uri.isFileExists(uri)
    }

    /**
     * Only the lateinit fields for the holder's own viewType are assigned; reading any other
     * throws UninitializedPropertyAccessException. A viewType matching none of the branches leaves
     * all of them unassigned.
     */
    class ViewHolder(val view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
        lateinit var coverView: ImageView
        lateinit var nameView: TextView
        lateinit var profileView: ImageView
        lateinit var usernameView: TextView
        lateinit var dateView: TextView
        lateinit var visibilityView: TextView
        lateinit var descriptionView: TextView
        lateinit var loveView: ImageView
        lateinit var loveCountView: TextView
        lateinit var loveCountDefaultColors: ColorStateList
        lateinit var uploadView: ImageView
        lateinit var followView: ImageView
        lateinit var calendarView: ImageView
        lateinit var shareDiaryView: ImageView
        lateinit var menuView: ImageView
        lateinit var locationView: TextView
        lateinit var geoLocationView: ImageView
        lateinit var textView: TextView
        lateinit var moreView: ImageView
        lateinit var photoMosaic: RecyclerView

        init {
            // The cover starts with most views GONE; followView is the only one made VISIBLE here.
            if (viewType == COVER_TYPE) {
                coverView = view.findViewById(R.id.coverImage)
                coverView.visibility = View.GONE
                nameView = view.findViewById(R.id.diaryName)
                nameView.visibility = View.GONE
                profileView = view.findViewById(R.id.profileImage)
                profileView.visibility = View.GONE
                usernameView = view.findViewById(R.id.username)
                usernameView.visibility = View.GONE
                dateView = view.findViewById(R.id.diaryDate)
                dateView.visibility = View.GONE
                view.findViewById<View>(R.id.clockView).visibility = View.GONE
                visibilityView = view.findViewById(R.id.diaryVisibility)
                visibilityView.visibility = View.GONE
                view.findViewById<View>(R.id.visibilityImage).visibility = View.GONE
                descriptionView = view.findViewById(R.id.diaryDescription)
                descriptionView.visibility = View.GONE
                loveView = view.findViewById(R.id.loveView)
                loveCountView = view.findViewById(R.id.loveCountView)
                // Saved so fillCover can restore the layout's own colours after a clickable
                // binding changed them.
                loveCountDefaultColors = loveCountView.textColors
                uploadView = view.findViewById(R.id.uploadView)
                uploadView.visibility = View.GONE
                followView = view.findViewById(R.id.followView)
                followView.visibility = View.VISIBLE
                calendarView = view.findViewById(R.id.calenderView)
                shareDiaryView = view.findViewById(R.id.shareView)
                shareDiaryView.visibility = View.GONE
            }
            // menuView is page_option here but ivMenu in image rows. Page-info rows start it dimmed
            // at alpha 100.
            if (viewType == PAGE_INFO_TYPE) {
                view.findViewById<View>(R.id.textItemHolder).visibility = View.GONE
                view.findViewById<View>(R.id.imageItemHolder).visibility = View.GONE
                view.findViewById<View>(R.id.emptySpace).visibility = View.GONE
                menuView = view.findViewById(R.id.page_option)
                menuView.imageAlpha = 100
                dateView = view.findViewById(R.id.page_date)
                locationView = view.findViewById(R.id.location)
                geoLocationView = view.findViewById(R.id.entry_location)
            }
            // Text rows hide the page-info, image and empty-space sections of the shared layout.
            if (viewType == TEXT_ITEM_TYPE) {
                view.findViewById<View>(R.id.page_info_holder).visibility = View.GONE
                view.findViewById<View>(R.id.imageItemHolder).visibility = View.GONE
                view.findViewById<View>(R.id.emptySpace).visibility = View.GONE
                textView = view.findViewById(R.id.tv)
                moreView = view.findViewById(R.id.more_menu)
            }
            // Image rows hide the page-info, text and empty-space sections; menuView here is
            // ivMenu.
            if (viewType == IMAGE_ITEM_TYPE) {
                view.findViewById<View>(R.id.page_info_holder).visibility = View.GONE
                view.findViewById<View>(R.id.textItemHolder).visibility = View.GONE
                view.findViewById<View>(R.id.emptySpace).visibility = View.GONE
                photoMosaic = view.findViewById(R.id.imageHolder)
                menuView = view.findViewById(R.id.ivMenu)
            }
            // The bottom row hides the page-info, text and image sections and leaves emptySpace as
            // it is in the layout.
            if (viewType == BOTTOM_TYPE) {
                view.findViewById<View>(R.id.page_info_holder).visibility = View.GONE
                view.findViewById<View>(R.id.textItemHolder).visibility = View.GONE
                view.findViewById<View>(R.id.imageItemHolder).visibility = View.GONE
            }
        }
    }
}
