/*
 * Feeds a RecyclerView from an ordered list of row items whose class decides how each row looks: a
 * loading spinner, an error with retry, a label header, or a diary card. The adapter starts with
 * one loading row, and the host fragment must implement Callback. showLoading and showError reset
 * the list to a single row, clearLoading swaps a lone loading row for the label, and addJournal
 * appends diary cards one at a time. getItemViewType maps each item class to an int,
 * onCreateViewHolder picks a layout by that int, ViewHolder looks up only that type's views, and
 * onBindViewHolder fills error rows and diary cards, loading pictures through Glide.
 */
package world.trav.activity.explore.list.view

import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.explore.list.model.DiaryJson

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.util.ArrayList

class ExploreAdapter(private val fragment: Fragment) : RecyclerView.Adapter<ExploreAdapter.ViewHolder>() {

    /**
     * Backing list; each method that changes it follows up with a notify call so the RecyclerView
     * stays in sync with its contents.
     */
    private val items = ArrayList<RecyclerViewItem>()
    private val callback: Callback

    init {
        items.add(LoadingItem())
        // The cast throws ClassCastException while the adapter is being built if the fragment does
        // not implement Callback.
        this.callback = fragment as Callback
    }

    fun clearLoading() {
        // Acts only when the list is exactly one LoadingItem, so [Loading] becomes [Label], while
        // [Loading, Diary] or a second call is left untouched.
        if (items.size == 1 && items[0] is LoadingItem) {
            items.clear()
            items.add(DiaryLabelItem())
            notifyDataSetChanged()
        }
    }

    fun showLoading() {
        // Drops every row, including diaries already added, before showing the spinner.
        items.clear()
        items.add(LoadingItem())
        notifyDataSetChanged()
    }

    fun showError(item: LoadingErrorItem) {
        // The item's callback is attached to the retry button later, in onBindViewHolder.
        items.clear()
        items.add(item)
        notifyDataSetChanged()
    }

    fun addJournal(diaryJson: DiaryJson) {
        val item = DiaryItem.newInstance(diaryJson)
        items.add(item)
        // Notifies only the new last index: with [Label, A], the new diary lands at index 2.
        notifyItemInserted(items.size - 1)
    }

    override fun getItemViewType(position: Int): Int {
        // Anything that is not a label, loading or error item is treated as a diary card.
        return when (items[position]) {
            is DiaryLabelItem -> DIARY_LABEL_ITEM_TYPE
            is LoadingItem -> LOADING_ITEM_TYPE
            is LoadingErrorItem -> LOADING_ERROR_ITEM_TYPE
            else -> DIARY_ITEM_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreAdapter.ViewHolder {
        // Diary cards get their own layout, while label, loading and error rows share one layout
        // whose unused sections the ViewHolder hides.
        if (viewType == DIARY_ITEM_TYPE) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.diary_card3, parent, false)
            return ViewHolder(v, viewType)
        }

        val v = LayoutInflater.from(parent.context).inflate(R.layout.home_diary_list_item, parent, false)
        return ViewHolder(v, viewType)
    }

    private fun simpleFormatter(count: Int, singularForm: String, pluralForm: String): String {
        // Counts below 2 use the singular, so 0 gives "0 day" and 1 gives "1 day", while 2 gives
        // "2 days".
        return if (count < 2) "$count $singularForm" else "$count $pluralForm"
    }

    override fun onBindViewHolder(holder: ExploreAdapter.ViewHolder, position: Int) {
        // Only error rows and diary cards are bound; label and loading rows carry no data.
        if (items[position] is LoadingErrorItem) {
            val item = items[position] as LoadingErrorItem
            // A null message falls back to a string resource.
            if (item.errorMessage != null) {
                holder.errorMessageView!!.text = item.errorMessage
            } else {
                holder.errorMessageView!!.setText(R.string.unknown_error)
            }
            holder.retryButton!!.setOnClickListener(item.callback)
        }

        if (items[position] is DiaryItem) {
            val diaryJson = (items[position] as DiaryItem).diaryJson
            if (diaryJson.picUri != null) {
                // A recycled holder may still carry the placeholder styling from the else branch,
                // so the photo styling is restored first. The spinner then stays visible until
                // Glide reports success or failure.
                holder.spinnerView!!.visibility = View.VISIBLE
                holder.imageView!!.scaleType = ImageView.ScaleType.CENTER_CROP
                holder.imageView!!.imageAlpha = 255
                holder.imageView!!.setBackgroundColor(Color.TRANSPARENT)
                try {
                    val glideRequest = Glide.with(fragment)
                            .load(diaryJson.picUri)
                            .centerCrop()
                            .crossFade()
                            .listener(object : RequestListener<String, GlideDrawable> {
                                override fun onException(e: Exception, model: String,
                                                         target: Target<GlideDrawable>,
                                                         isFirstResource: Boolean): Boolean {
                                    holder.spinnerView!!.visibility = View.GONE
                                    // Returning false leaves Glide to handle the failed target as
                                    // usual; the listener only hides the spinner.
                                    return false
                                }

                                override fun onResourceReady(resource: GlideDrawable, model: String,
                                                             target: Target<GlideDrawable>,
                                                             isFromMemoryCache: Boolean,
                                                             isFirstResource: Boolean): Boolean {
                                    holder.spinnerView!!.visibility = View.GONE
                                    // Returning false lets Glide set the drawable and run the
                                    // cross-fade itself.
                                    return false
                                }

                            })
                    glideRequest.into(holder.imageView!!)

                } catch (e: Exception) {
                    // image loading failures are ignored
                }

            } else {
                // With no picture, a dimmed placeholder icon is shown centred, without cropping,
                // on a light grey background.
                holder.spinnerView!!.visibility = View.GONE
                holder.imageView!!.setImageResource(R.drawable.ic_image_white_24dp)
                holder.imageView!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
                holder.imageView!!.imageAlpha = 150
                holder.imageView!!.setBackgroundColor(Color.LTGRAY)
            }

            // An avatar is loaded only when the user exists and has a non-null, non-empty picture.
            if (diaryJson.user != null && diaryJson.user.picture != null && diaryJson.user.picture != "") {
                try {
                    val glideRequest = Glide.with(fragment)
                        .load(diaryJson.user.picture)
                        .centerCrop()
                        .dontAnimate()
                    glideRequest.into(holder.profileImageView!!)
                } catch (e: Exception) {
                    // image loading failures are ignored
                }
            } else {
                // Set explicitly so that a reused holder does not keep another diary's avatar.
                holder.profileImageView!!.setImageResource(R.drawable.ic_account)
            }

            // update texts in journal card
            if (diaryJson.user != null && diaryJson.user.name != null && diaryJson.user.name.count() > 0) {
                holder.authorView.text = diaryJson.user.name
            } else {
                // Cleared rather than left alone so that a reused card does not show the previous
                // author.
                holder.authorView.text = ""
            }
            holder.nameView.text = diaryJson.name
            holder.idView.text = diaryJson.id
            // The id is laid out on every bind but starts invisible; a long press toggles it.
            holder.idView.alpha = 0.0f

            holder.idView.setOnLongClickListener { view: View? ->
                if (view!!.alpha.toInt() == 0) {
                    view.alpha = 1.0f
                }
                else {
                    view.alpha = 0.0f
                }
                // Returning true marks the long press as consumed.
                true
            }

            // meta_info is read without a null check, so every diary must carry it.
            var day_count = diaryJson.meta_info.day_count
            var location_count = diaryJson.meta_info.location_count
            var photo_count = diaryJson.meta_info.photo_count

            holder.dateCountView.text = simpleFormatter(day_count, "day", "days")
            holder.locationCountView.text =simpleFormatter(location_count, "location", "locations")
            holder.photoCountView.text = simpleFormatter(photo_count, "photo", "photos")

            // The typeface is reset to normal for real text because a reused holder may still be
            // italic from the placeholder branch.
            if (diaryJson.description != null && diaryJson.description.length != 0) {
                holder.descriptionView.text = diaryJson.description
                holder.descriptionView.setTypeface(null, Typeface.NORMAL)
            } else {
                holder.descriptionView.setText(R.string.no_description_yet)
                holder.descriptionView.setTypeface(null, Typeface.ITALIC)
            }


            holder.view.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The position is read from holder.adapterPosition at click time, not
                            // from the bound position, so it stays correct after rows shift. The
                            // cast assumes the row is still a diary.
                            callback.onItemClick(v, items[holder.adapterPosition] as DiaryItem)
                        }
                    })
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Implemented by the fragment given to the constructor; it receives the clicked card view and
     * its diary item.
     */
    interface Callback {
        fun onItemClick(v: View, diaryItem: DiaryItem)
    }

    /**
     * One holder class serves every row type, and only the views for its viewType are looked up.
     * The other nullable fields stay null and the other lateinit fields stay unset, so reading
     * them throws.
     */
    class ViewHolder(internal val view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
        internal lateinit var nameView: TextView
        internal lateinit var authorView: TextView
        internal lateinit var idView: TextView
        /**
         * Looked up and dimmed, then hidden for diary cards.
         */
        private var menuView: ImageView? = null
        var imageView: ImageView? = null
        var spinnerView: ProgressBar? = null
        internal lateinit var dateCountView: TextView
        internal lateinit var locationCountView: TextView
        internal lateinit var photoCountView: TextView
        internal lateinit var descriptionView: TextView
        var profileImageView: ImageView? = null

        var errorMessageView: TextView? = null
        var retryButton: Button? = null

        init {
            // In the shared layout, each type hides the other three of the four sections (input,
            // exploreLabel, loadingSpinner, loadingError) and leaves its own section visible.
            if (viewType == INPUT_ITEM_TYPE) {
                view.findViewById<View>(R.id.exploreLabel).visibility = View.GONE
                view.findViewById<View>(R.id.loadingSpinner).visibility = View.GONE
                view.findViewById<View>(R.id.loadingError).visibility = View.GONE
            }
            if (viewType == DIARY_LABEL_ITEM_TYPE) {
                view.findViewById<View>(R.id.input).visibility = View.GONE
                view.findViewById<View>(R.id.loadingSpinner).visibility = View.GONE
                view.findViewById<View>(R.id.loadingError).visibility = View.GONE
            }
            if (viewType == LOADING_ITEM_TYPE) {
                view.findViewById<View>(R.id.input).visibility = View.GONE
                view.findViewById<View>(R.id.exploreLabel).visibility = View.GONE
                view.findViewById<View>(R.id.loadingError).visibility = View.GONE
            }
            if (viewType == LOADING_ERROR_ITEM_TYPE) {
                view.findViewById<View>(R.id.input).visibility = View.GONE
                view.findViewById<View>(R.id.exploreLabel).visibility = View.GONE
                view.findViewById<View>(R.id.loadingSpinner).visibility = View.GONE
                // Only error holders get these views, which the !! in onBindViewHolder relies on.
                errorMessageView = view.findViewById(R.id.errorMessage)
                retryButton = view.findViewById(R.id.retryButton)
            }
            // The lateinit text views are assigned only here, so binding diary data to a holder of
            // another type would throw UninitializedPropertyAccessException.
            if (viewType == DIARY_ITEM_TYPE) {
                spinnerView = view.findViewById(R.id.loading_spinner)
                imageView = view.findViewById(R.id.diaryImageView)
                menuView = view.findViewById(R.id.diary_option)
                menuView!!.imageAlpha = 100

                nameView = view.findViewById(R.id.diary_name)
                authorView = view.findViewById(R.id.author_name)
                idView = view.findViewById(R.id.diary_id)
                dateCountView = view.findViewById(R.id.diary_date_count)
                locationCountView = view.findViewById(R.id.diary_location_count)
                photoCountView = view.findViewById(R.id.diary_photo_count)
                descriptionView = view.findViewById(R.id.diary_desc)

                profileImageView = view.findViewById(R.id.profileImageView)

                menuView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Type codes shared by getItemViewType, onCreateViewHolder and ViewHolder; they must stay
     * distinct for the right layout and views to be chosen.
     */
    companion object {
        private var INPUT_ITEM_TYPE = 1
        private var DIARY_LABEL_ITEM_TYPE = 2
        private var LOADING_ITEM_TYPE = 3
        private var LOADING_ERROR_ITEM_TYPE = 4

        private var DIARY_ITEM_TYPE = 5
    }
}
