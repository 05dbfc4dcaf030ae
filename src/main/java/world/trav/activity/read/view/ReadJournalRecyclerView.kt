/*
 * A journal RecyclerView with no header and an optional footer, which is filled through init and
 * whose first item is swapped through updateCover.
 */
package world.trav.activity.read.view

import android.content.Context
import android.util.AttributeSet

import world.trav.uicomponent.base.recyclerview.AppRecyclerView

class ReadJournalRecyclerView(context: Context, attr: AttributeSet) : AppRecyclerView(context, attr) {

    /**
     * On until configure is called; calling configure() with no argument turns the footer off.
     */
    private var hasFooter = true
    override fun hasHeader() = false

    /**
     * set contentItem
     * set AppRecyclerView.AdapterActionCallback
     */
    fun init(contentItem: Array<ContentItem>, actionCallback: AdapterActionCallback) {
        init("", contentItem, null, null, actionCallback)
    }

    override fun hasFooter(): Boolean = hasFooter


    fun configure(hasFooter : Boolean = false){
        this.hasFooter = hasFooter
    }

    /**
     * updateContent content
     * content will be first item on the array
     */
    fun updateCover(coverItem : ContentItem){
        // Replaces the item at position 0 through updateContent.
        updateContent(coverItem, 0)
    }

}
