/*
 * Shows a read-only preview of a journal before login, turning only its first page into a list
 * item whose layout carries a login button. Following, loving and the login button all open the
 * pre-login activity, with the journal and a route back to it, and then finish this activity;
 * sharing still works. While building the item, it records the page's pretty date and index and
 * collects its images for the image viewer. On setup it restores any saved scroll state and
 * applies the past-cover status bar styling.
 */
package world.trav.activity.read.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import cc.jalralix.trav.R
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.util.Util
import world.trav.App
import world.trav.activity.explore.journal.view.ViewJournalAct
import world.trav.activity.imageViewer.ImageViewerAct
import world.trav.activity.map.location.view.ReadLocationFragment
import world.trav.activity.preLogin.PreLoginAct
import world.trav.uicomponent.base.recyclerview.AppRecyclerView
import world.trav.util.DateUtils

class PreloginReadJournalFragment : ReadJournalFragment() {

    interface PreloginReadJournalActionCallback : ReadJournalFragment.ReadJournalActionCallback {
        fun onLoginClick()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.read_journal, container, false)

    override fun displayNavigationAsUp(): Boolean {
        return false
    }

    // Before login only the first page is shown
    override fun createContentItems(journal: MobileDiaryJson, contentItem: ArrayList<AppRecyclerView.ContentItem>) {
        // An empty page list yields no items at all, so the preview list is empty.
        if (journal.pages.isNotEmpty()) {
            contentItem.add(createContentItem(journal.pages[0], 0, journal))
        }
    }

    override fun createContentItem(p: MobileDiaryJson.Page, pos: Int, journal: MobileDiaryJson): AppRecyclerView.ContentItem {

        val date = p.created_time.date
        val mdate = DateUtils.getStandardDateFromMobileJson(date)
        // A page whose date cannot be parsed is filed under an empty-string key.
        val key = mdate?.let { Util.getPrettyDate(it) } ?: ""

        // Only the first page seen for each date is recorded, so dates and dateToPageIndex stay
        // parallel: pages dated A, A, B at positions 0, 1, 2 give [A, B] and [0, 2].
        // createContentItems above passes only position 0.
        if(!dates.contains(key)) {
            dates.add(key)
            dateToPageIndex.add(pos)
        }

        val page = ReadPageHolder(p)
        // Images go into the fragment-wide imageList, which is what the viewer receives on a tap.
        imageList.addAll(page.images)

        return AppRecyclerView.ContentItem(
                R.layout.prelogin_read_journal_entry,
                EntryHolder(journal, page),
                object : AppRecyclerView.DataBindingCallback {
                    override fun onBindView(
                            data: AppRecyclerView.DataHolder,
                            view: View,
                            position: Int,
                            actionCallback: AppRecyclerView.AdapterActionCallback?) {

                        val entryPage = (data as EntryHolder).page
                        view.findViewById<ReadEntryView>(R.id.entry).init(
                                entryPage,
                                object : ReadEntryView.Callback {
                                    override fun onLocationClick(location: Location) {
                                        val fragment = ReadLocationFragment()
                                        fragment.setLocation(location)
                                        fragment.show(childFragmentManager, "")
                                    }

                                    override fun onImagePlaceHolderItemClick(path: String) {
                                        startActivity(
                                                Intent(context, ImageViewerAct::class.java).apply {
                                                    val paths = imageList.toTypedArray()
                                                    // If the tapped path is not in the list, indexOf
                                                    // gives -1 and the viewer opens at the first image
                                                    // instead.
                                                    val index = Math.max(paths.indexOf(path), 0)
                                                    putExtra(ImageViewerAct.IMAGE_PATHS, paths)
                                                    putExtra(ImageViewerAct.IMAGE_POSITION, index)
                                                }
                                        )
                                    }
                                })

                        view.findViewById<Button>(R.id.btnLogin).setOnClickListener(object : View.OnClickListener {
                            // The cast relies on the adapter holding the callback built in
                            // setupRecyclerView; any other callback type throws ClassCastException
                            // here.
                            override fun onClick(view: View?) {
                                (actionCallback as PreloginReadJournalActionCallback).onLoginClick()
                            }
                        })
                    }
                })
    }

    override fun setupRecyclerView(journal: MobileDiaryJson, recyclerView: ReadJournalRecyclerView) {

        val callback = object : PreloginReadJournalActionCallback {
            override fun onLoginClick() {
                // Opens the pre-login screen and finishes this one, so Back does not return to the
                // preview. The route brings the invited journal back after log-in.
                activity?.let {
                    val intent = Intent(it, PreLoginAct::class.java)
                    intent.putExtra(PreLoginAct.ROUTE_ACTIVITY, PreLoginAct.ROUTE_JOURNAL)
                    // The journal is read from the parent ReadFragment; under any other parent the
                    // extra is null.
                    intent.putExtra(App.DIARY, (parentFragment as? ReadFragment)?.journalJson)
                    intent.putExtra(ViewJournalAct.INVITE_FOLLOW, true)
                    it.startActivity(intent)
                }
                activity?.finish()
            }

            override fun onShareClick() {
                share(journal.id)
            }

            // Following and loving need a user, so before log-in they lead to log-in.
            override fun onFollowClick() {
                onLoginClick()
            }

            override fun onLoveClick() {
                onLoginClick()
            }

            override fun onItemClick(position: Int, dataHolder: AppRecyclerView.DataHolder) {
            }
        }

        recyclerView.configure(false)
        recyclerView.init(
                contentItem.toTypedArray(),
                callback)

        // Existing scroll listeners are cleared first, so repeated setup leaves just one pre-login
        // listener.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(PreloginRecyclerViewOnScrollListener(recyclerView.context))

        // Saved scroll state is applied once and then cleared. The past-cover status bar look is
        // set first, because the restored position can lie beyond the cover before any scroll
        // event has run the listener.
        this.recyclerViewState?.let {
            activity?.let { PreloginRecyclerViewOnScrollListener.afterJournalCover(it) }
            recyclerView.layoutManager?.onRestoreInstanceState(it)
            this.recyclerViewState = null
        }
    }
}
