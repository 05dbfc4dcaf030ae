/*
 * Shows a journal's cover, title, creation date, description and public or locked status in a
 * header inflated from compose_header, and lets the user edit the cover, name and description.
 * init stores the journal and callback, draws everything, and then sets click listeners that open
 * dialog fragments. Each dialog writes its result into the shared journal object, redraws the
 * header and then notifies the callback.
 */
package world.trav.activity.compose.v2.view

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.app.ImageCacher
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.util.Util

import com.bumptech.glide.Glide

import world.trav.activity.gallery.view.GalleryBaseFragment
import world.trav.activity.textEditor.v2.view.NewTextEditorFragment

class ComposeHeaderView(context: Context, attrs: AttributeSet): FrameLayout(context, attrs) {

    /**
     * Inflated without a parent and added in init, so every findViewById lookup below searches
     * this child view.
     */
    private var v: View = View.inflate(context, R.layout.compose_header, null)

    /**
     * Set only by init, so calling loadInfo before init throws because the property is still
     * uninitialized.
     */
    private lateinit var journal: Diary
    private var callback: Callback? = null


    init {
        addView(v)
    }

    interface Callback {
        fun onJournalChanged(journal: Diary)
        fun cacheJournalCover(journal: Diary)
        fun onDateClick(recyclerItemPosition: Int)
        fun onMarkerClick(recyclerItemPosition: Int)
        fun onJournalSettingClick()
    }

    /**
     * Must run before loadInfo is called from outside. The click handlers cast the context to
     * AppCompatActivity to reach its fragment manager, so this view must be hosted in such an
     * activity, or a tap throws ClassCastException.
     */
    fun init(journal: Diary, callback: Callback) {
        this.journal = journal
        this.callback = callback

        loadCover()
        loadInfo()

        v.findViewById<ImageView>(R.id.cover).setOnClickListener {
            CoverGalleryFragment().apply { setOnDoneClick(object: GalleryBaseFragment.OnDoneCallback {
                override fun onClick(data: Array<String>) {
                    // Only a single selection is accepted, and CoverGalleryFragment already limits
                    // the picker to one item. Any other count leaves the journal untouched. The
                    // new URI is shown and stored on the journal before either callback runs, so
                    // cacheJournalCover sees the updated coverUri.
                    if(data.size == 1) {
                        val uri = Util.Uri.getUri(data[0])
                        showCover(uri)
                        journal.coverUri = uri
                        callback.onJournalChanged(journal)
                        callback.cacheJournalCover(journal)
                    }
                }
            })}.show((context as AppCompatActivity).supportFragmentManager, "CoverGalleryFragment")
        }

        v.findViewById<TextView>(R.id.title).setOnClickListener {
            val fragment = NewTextEditorFragment()
            // The editor gets the current name under "text" and the dialog heading under "title".
            // When the user is done, the name is replaced, the header is redrawn and the change is
            // reported.
            val b = Bundle()
            b.putString("text", journal.name)
            b.putString("title", context.getString(R.string.journal_name))
            fragment.arguments = b
            fragment.setCallback(object: NewTextEditorFragment.Callback {
                override fun onDone(text: String) {
                    journal.name = text
                    loadInfo()
                    callback.onJournalChanged(journal)
                }
            })
            fragment.show((context as AppCompatActivity).supportFragmentManager, "titleTextEditor")
        }
        v.findViewById<TextView>(R.id.description).setOnClickListener {
            val fragment = NewTextEditorFragment()
            val b = Bundle()
            b.putString("text", journal.description)
            b.putString("title", context.getString(R.string.journal_description))
            fragment.arguments = b
            fragment.setCallback(object: NewTextEditorFragment.Callback {
                override fun onDone(text: String) {
                    journal.description = text
                    loadInfo()
                    callback.onJournalChanged(journal)
                }
            })
            fragment.show((context as AppCompatActivity).supportFragmentManager, "descriptionTextEditor")
        }
    }

    /**
     * A cover is shown only when ImageCacher.fromCache returns a non-null URI; otherwise the cover
     * view keeps its current image.
     */
    private fun loadCover() {
        ImageCacher.fromCache(context, journal.id, journal.coverUri)?.let {
            showCover(it)
        }
    }

    fun showCover(coverUri: Uri) {
        // The placeholder is set first, so it stays in place if the file is missing. The fade to
        // full opacity also runs only when the file exists.
        v.findViewById<ImageView>(R.id.cover).setImageResource(R.drawable.image_holder2)
        if(Util.Uri.isFileExists(coverUri)) {
            try {
                Glide.with(context)
                        .load(coverUri)
                        .centerCrop()
                        .crossFade()
                        .into(v.findViewById<ImageView>(R.id.cover))
            }catch (e: Exception) {

            }
            v.findViewById<ImageView>(R.id.cover)
                    .animate()
                    .alpha(1.0f)
                    .setDuration(Util.getConfigShortAnimTime(context).toLong())
        }
    }

    /**
     * A null name, date or description leaves that view's previous text in place instead of
     * clearing it.
     */
    @SuppressLint("SetTextI18n")
    fun loadInfo() {
        journal.name?.let {
            v.findViewById<TextView>(R.id.title).text = it
        }

        journal.creationDate?.let {
            v.findViewById<TextView>(R.id.date).text = Util.getPrettyDate(it)
        }

        journal.description?.let {
            v.findViewById<TextView>(R.id.description).text = it
        }

        // Any status other than exactly "public", including null, shows the lock icon.
        if(journal.status == "public") v.findViewById<ImageView>(R.id.visible).setImageResource(R.drawable.ic_public_24px)
        else v.findViewById<ImageView>(R.id.visible).setImageResource(R.drawable.ic_lock_24px)
    }
}
