/*
 * Extends the entry view for composing: it drops the header and adds a compose footer. For each
 * edit callback from the base view (text, gallery, location, date), it runs the base handling
 * first and then notifies the page's observers, passing the stored change observer. That observer
 * is set only through init. Until init is called, every override does just the base work and sends
 * no notification.
 */
package world.trav.activity.compose.v2.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet

import cc.jalralix.trav.R
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.page.ChangeObserver
import cc.jalralix.trav.page.Page
import cc.jalralix.trav.page.TextItem

import java.util.Calendar
import java.util.Observer

import world.trav.activity.entry.view.v2.EntryView
import world.trav.activity.gallery.view.GalleryFragment
import world.trav.uicomponent.base.recyclerview.AppRecyclerView

class ComposeEntryView(context: Context, attrs: AttributeSet) : EntryView(context, attrs) {
    /**
     * Passed to each page notify call; while null, every override skips notification.
     */
    private var pageChangeObserver: ChangeObserver? = null

    /**
     * Stores the observer before handing off to the base init, with an empty first argument and
     * the given page and callback.
     */
    fun init(page: Page, pageChangeObserver: ChangeObserver, callback: Callback) {
        this.pageChangeObserver = pageChangeObserver
        init("", page, callback)
    }

    /**
     * Footer uses the compose footer layout with null as its second argument.
     */
    override fun getFooterItem(): AppRecyclerView.FooterItem {
        return AppRecyclerView.FooterItem(R.layout.fragment_compose_entryview_footer, null)
    }

    override fun hasHeader(): Boolean {
        return false
    }

    override fun hasFooter(): Boolean {
        return true
    }

    override fun onTextEditorDone(data: Bundle?, dataHolder: TextHolder, page: Page) {
        // Super runs first, so the notification follows whatever the base handler changed on the
        // page.
        super.onTextEditorDone(data, dataHolder, page)
        // The ChangeObserver is cast to java.util.Observer. Text and gallery edits both go through
        // notifyItemListObservers.
        if (pageChangeObserver != null) page.notifyItemListObservers(pageChangeObserver as Observer)
    }

    override fun onTextEditorDelete(page: Page, textItem: TextItem, position: Int) {
        super.onTextEditorDelete(page, textItem, position)
        if (pageChangeObserver != null) page.notifyItemListObservers(pageChangeObserver as Observer)
    }

    override fun onGalleryDone(data: Array<String>, selectedImages: Array<String>, dataHolder: ImageHolder, position: Int,
                               page: Page, galleryFragment: GalleryFragment) {
        super.onGalleryDone(data, selectedImages, dataHolder, position, page, galleryFragment)
        if (pageChangeObserver != null) page.notifyItemListObservers(pageChangeObserver as Observer)
    }

    override fun onGalleryDelete(page: Page, dataHolder: EntryView.ImageHolder, position: Int,
                                 galleryFragment: GalleryFragment) {
        super.onGalleryDelete(page, dataHolder, position, galleryFragment)
        if (pageChangeObserver != null) page.notifyItemListObservers(pageChangeObserver as Observer)
    }

    override fun onLocationDelete(page: Page, position: Int) {
        super.onLocationDelete(page, position)
        // Location edits notify location observers with page.location, read after the base handler
        // has run, not the location argument.
        if (pageChangeObserver != null) page.notifyLocationObservers(page.location,
                pageChangeObserver as Observer)
    }

    override fun onLocationDone(page: Page, location: Location, position: Int) {
        super.onLocationDone(page, location, position)
        if (pageChangeObserver != null) page.notifyLocationObservers(page.location,
                pageChangeObserver as Observer)
    }

    override fun onDateDialogDone(c: Calendar, page: Page, position: Int) {
        super.onDateDialogDone(c, page, position)
        // Passes the page's creationDate rather than the Calendar c, so observers get the value
        // the base handler left on the page.
        if (pageChangeObserver != null) page.notifyCreationDateObservers(page.creationDate,
                pageChangeObserver as Observer)
    }
}
