/*
 * Journal list built on AppRecyclerView that puts a profile row above the standard header and
 * content, using journal-specific header and footer layouts. The overloaded init records the
 * profile item and header binding callback, then passes the rest to the base init. setContent
 * later reads both when it rebuilds the item list.
 */
package world.trav.activity.myJournals.view

import android.content.Context
import android.util.AttributeSet

import cc.jalralix.trav.R

import world.trav.uicomponent.base.recyclerview.AppRecyclerView

class JournalRecyclerView(context: Context, attrs: AttributeSet) : world.trav.uicomponent.base.recyclerview.AppRecyclerView(context, attrs) {

    private lateinit var profileItem: ContentItem
    private lateinit var headerBindingCallback: BindingCallback

    /**
     * Both lateinit fields are set before delegating, since getHeaderItem and setContent read them
     * and would throw if either ran first.
     */
    fun init(title: String, profileItem: ContentItem, contentItem: Array<world.trav.uicomponent.base.recyclerview.AppRecyclerView.ContentItem>,
             headerBindingCallback: world.trav.uicomponent.base.recyclerview.AppRecyclerView.BindingCallback, footerBindingCallback: world.trav.uicomponent.base.recyclerview.AppRecyclerView.BindingCallback? = null,
             actionCallback: world.trav.uicomponent.base.recyclerview.AppRecyclerView.AdapterActionCallback? = null) {
        this.profileItem = profileItem
        this.headerBindingCallback = headerBindingCallback
        init(title, contentItem, headerBindingCallback, footerBindingCallback, actionCallback)
    }

    override fun getFooterItem(): world.trav.uicomponent.base.recyclerview.AppRecyclerView.FooterItem = FooterItem(R.layout.myjournal_footer)
    override fun getHeaderItem(): world.trav.uicomponent.base.recyclerview.AppRecyclerView.HeaderItem = HeaderItem(R.layout.my_journals_header, headerBindingCallback)

    override fun setContent(content: Array<world.trav.uicomponent.base.recyclerview.AppRecyclerView.ContentItem>): ArrayList<world.trav.uicomponent.base.recyclerview.AppRecyclerView.RecyclerItem> {
        // Replaces rather than appends: with a header and two journals, the list becomes profile,
        // header, journal 1, journal 2.
        items = ArrayList()
        items.add(profileItem)
        if (hasHeader()) items.add(getHeaderItem())
        items.addAll(content)
        return items
    }
}
