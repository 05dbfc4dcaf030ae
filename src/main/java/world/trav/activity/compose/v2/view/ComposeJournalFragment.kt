/*
 * Shows one journal as a scrolling list: a header row, one row per page, then an empty bottom row.
 * The list is rebuilt whenever the view model's load data emits a journal. The view model is taken
 * from the parent fragment, and its four LiveData are observed with the parent as owner, so
 * onDestroyView must remove those observers by hand. Edits made in the rows go back through
 * Adapter.Callback to the view model's save methods. Opening the travelbook before a web journal
 * exists shows a loading dialog and publishes. taskAfterPublish then carries the request until
 * webJournalObserver opens the travelbook or an error observer drops it.
 */
package world.trav.activity.compose.v2.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.page.ChangeObserver
import cc.jalralix.trav.page.Page
import cc.jalralix.trav.pageList.WebDiary
import cc.jalralix.trav.util.LoadingDialog
import cc.jalralix.trav.util.Util

import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu

import world.trav.App
import world.trav.activity.compose.v2.viewModel.ComposeViewModel
import world.trav.activity.entry.view.EntryFragment
import world.trav.activity.entry.view.v2.EntryView
import world.trav.activity.journalSetting.view.JournalSettingsFragment
import world.trav.activity.map.journalMap.view.MapFragment
import world.trav.activity.travelbook.v2.view.TravelbookFragment
import world.trav.uicomponent.base.AppFragment
import world.trav.util.Log

/**
 * The ChangeObserver built in showDiary is given this fragment, so write results for page changes
 * arrive in onResult.
 */
class ComposeJournalFragment : AppFragment(), ChangeObserver.Callback {

    companion object {
        const val TAG = "ComposeJournalFragment"
    }

    /**
     * Assigned only in onCreateView when a parent fragment exists; any later use without a parent
     * throws UninitializedPropertyAccessException.
     */
    lateinit var composeViewModel: ComposeViewModel
    private lateinit var v: View

    /**
     * The last journal handed to showDiary; it stays null until the first load emission, and the
     * add-entry, map and calendar buttons check it before using it.
     */
    var journal: Diary? = null

    private val journalObserver = Observer<Diary> { diary ->
        diary?.let {
            showDiary(it)
        }
    }

    /**
     * A new manager is created on every showDiary, and every scroll call goes through ?., so
     * scrolling before the first load does nothing.
     */
    var layoutManager: LinearLayoutManager? = null

    private val publishObserver = Observer<Boolean> { result ->
        result?.let {
            // Results count only while the loading dialog is up, meaning a publish started from
            // isWebJournalReady. Publishes started after adding an entry show no dialog and are
            // ignored here. On success the dialog stays up until webJournalObserver has the web
            // journal or webJournalErrorObserver has the read's failure.
            if (loadingDialog.isShowing) {
                // A false result means the publish failed, so the dialog is closed here because no
                // web journal read will follow it.
                if (!it) {
                    loadingDialog.dismiss()
                    context?.let {
                        Toast.makeText(it, it.getString(R.string.error_publish_journal), Toast.LENGTH_LONG).show()
                    }
                }
                composeViewModel.clearPublishState()
            }
        }
    }

    /**
     * Acts only while the loading dialog is up, that is, while a publish from isWebJournalReady is
     * pending. It then opens the travelbook with the web journal's diaryId if that task was
     * queued.
     */
    private val webJournalObserver = Observer<WebDiary> { webJournal ->
        webJournal?.let {
            if (loadingDialog.isShowing) {
                loadingDialog.dismiss()
                if(taskAfterPublish == SHOW_TRAVELBOOK_TASK) {
                    taskAfterPublish = -1
                    showTravelbookFragment(webJournal.diaryId)
                }
            }
        }
    }

    /**
     * The error text is ignored; the dialog, the pending task and a generic publish error toast
     * are all that is handled.
     */
    private val webJournalErrorObserver = Observer<String> {
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
            taskAfterPublish = -1
            context?.let {
                Toast.makeText(it, it.getString(R.string.error_publish_journal), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Shown only by isWebJournalReady; its isShowing state is the flag the publish, web-journal
     * and error observers test.
     */
    private val loadingDialog = LoadingDialog()
    /**
     * A value of -1 means nothing is pending after publishing; it is reset once the travelbook
     * opens.
     */
    private var taskAfterPublish = -1
    /**
     * The only value other than -1 that taskAfterPublish is ever set to.
     */
    private val SHOW_TRAVELBOOK_TASK = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, and the settings and travelbook
        // actions would not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.fragment_compose_journal, container, false)
        // The owner is the parent fragment, so this view model and its state are shared with it. A
        // settings fragment opened from the menu gets the same parent as its lifecycle owner.
        parentFragment?.let {
            composeViewModel = ViewModelProviders.of(it).get(ComposeViewModel::class.java)
            composeViewModel.load.observe(it, journalObserver)
            composeViewModel.publish.observe(it, publishObserver)
            composeViewModel.readWebJournal.observe(it, webJournalObserver)
            composeViewModel.readWebJournalError.observe(it, webJournalErrorObserver)
            // Starts a read right away so readWebJournal.value is usually present before the
            // travelbook action is chosen.
            composeViewModel.readWebJournal()
        }

        return v
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {

        inflater?.inflate(R.menu.compose_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when (item?.itemId) {
            R.id.action_settings -> {
                parentFragment?.let {
                    val settingsFragment = JournalSettingsFragment()
                    settingsFragment.setLifeCycleOwner(it)
                    navigate(settingsFragment)
                }
                true
            }
            R.id.action_travelbook -> {
                // If no web journal is there yet, isWebJournalReady shows the dialog and
                // publishes, and the task is queued for webJournalObserver; the next line then
                // finds a null value and does nothing. If it is ready, the next line opens the
                // travelbook at once.
                if(!isWebJournalReady()) {
                    taskAfterPublish = SHOW_TRAVELBOOK_TASK
                }
                composeViewModel.readWebJournal.value?.let { showTravelbookFragment(it.diaryId) }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the journal has loaded, the entry screen gets its id as "diaryId". When the entry
        // is saved, the journal is marked changed and published with no dialog, so publishObserver
        // ignores the result. The added-entry state is then set and the journal is reloaded.
        view.findViewById<FloatingActionButton>(R.id.fabAddEntry).setOnClickListener {
            view.findViewById<FloatingActionsMenu>(R.id.fabMenu).collapse()
            navigate(EntryFragment().apply {
                journal?.let {
                    val args = Bundle()
                    args.putString("diaryId", it.getId())
                    arguments = args
                }
                setCallback(object : EntryFragment.Callback {
                    override fun onDoneClick() {
                        Toast.makeText(context, getString(R.string.added_entry), Toast.LENGTH_LONG).show()

                        // mark journal as changed and publish it
                        composeViewModel.setJournalChanged()
                        composeViewModel.publish()
                        composeViewModel.setStateAddedNewEntry()

                        journal?.let {
                            // The reload makes load emit again, and showDiary sees
                            // stateAddedNewEntry and scrolls to the end of the list.
                            composeViewModel.load(it.getId())
                        }
                    }
                })
            })
        }

        view.findViewById<FloatingActionButton>(R.id.fabMap).setOnClickListener {
            view.findViewById<FloatingActionsMenu>(R.id.fabMenu).collapse()
            // The map does not open until a journal has loaded.
            val diary = journal ?: return@setOnClickListener
            activity?.let {
                val mapFragment = MapFragment()
                val args = Bundle()
                args.putString(App.DIARY_ID, diary.getId())
                mapFragment.arguments = args

                mapFragment.setMarkerCallback(object : MapFragment.MarkerCallback {
                    override fun onClick(position: Int) {
                        // position is the page index; the header takes adapter position 0.
                        layoutManager?.scrollToPositionWithOffset(position + 1, 0)
                    }
                })
                mapFragment.show(it.supportFragmentManager, "mapFragment")
            }
        }

        // Builds one dialog item per distinct pretty date, in page order, with position holding
        // the index of the first page for that date. For example, pages dated A, A, B give items
        // [A, B] and positions [0, 2], and choosing B scrolls to adapter position 3.
        view.findViewById<FloatingActionButton>(R.id.fabCalendar).setOnClickListener {
            view.findViewById<FloatingActionsMenu>(R.id.fabMenu).collapse()
            val items = ArrayList<CharSequence>()
            val position = ArrayList<Int>()
            journal?.let {

                for(i in 0 until it.pageCount) {
                    val date = Util.getWebPrettyDate(it.pages[i].creationDate)

                    if(!items.contains(date)){
                        items.add(date)
                        position.add(i)
                    }
                }

                val entries = items.toTypedArray()

                // context!! throws if the fragment has been detached by the time the button is
                // pressed.
                val builder = AlertDialog.Builder(context!!)
                builder.setTitle(R.string.choose_date)
                        .setItems(entries) { _, which -> layoutManager?.scrollToPositionWithOffset(position[which]+1, 0) }
                // Create the AlertDialog object and show it
                builder.create().show()
            }
        }

    }

    /**
     * Builds the whole item list each time and installs a new adapter and layout manager, so
     * earlier scroll state is lost. Adapter positions are 0 for the header, 1 to pageCount for
     * pages and the last for the bottom row; for example, 3 pages give 5 items.
     */
    private fun showDiary(d : Diary) {
        Log.i("load journal...")
        journal = d
        val items = ArrayList<Adapter.RecyclerItem>()
        items.add(Adapter.HeaderItem(d))

        d.pages.forEachIndexed { _, page ->
            items.add(Adapter.EntryItem(page))
        }

        // Empty item after the last entry
        items.add(Adapter.BottomItem())


        v.findViewById<RecyclerView>(R.id.composeList).adapter = Adapter(items, ChangeObserver(this), object : Adapter.Callback {
            override fun onPageChanged(page: Page) {
                // Page and journal edits made in the rows are saved through the view model; the
                // adapter itself never writes.
                composeViewModel.savePage(page)
            }

            override fun onJournalChanged(journal: Diary) {
                composeViewModel.saveJournal(journal)
            }

            override fun onJournalSettingClick() {

            }

            override fun cacheJournalCover(journal: Diary) {
                composeViewModel.cacheJournalCover(journal)
            }

            override fun onMarkerClick(scrollTo: Int) {
                layoutManager?.scrollToPositionWithOffset(scrollTo, 0)
            }

            override fun onDateClick(scrollTo: Int) {
                layoutManager?.scrollToPositionWithOffset(scrollTo, 0)
            }

        })
        layoutManager = LinearLayoutManager(context)
        v.findViewById<RecyclerView>(R.id.composeList).layoutManager = layoutManager

        if(composeViewModel.stateAddedNewEntry) {
            // Posted so the scroll runs after the RecyclerView has taken the new adapter.
            // itemCount - 1 is the bottom row, and the state is cleared so later reloads do not
            // jump to the end again.
            v.findViewById<RecyclerView>(R.id.composeList).post {
                v.findViewById<RecyclerView>(R.id.composeList).layoutManager!!.scrollToPosition(v.findViewById<RecyclerView>(R.id.composeList).adapter!!.itemCount - 1)
                composeViewModel.clearStateAddedNewEntry()
            }
        }

    }

    /**
     * Returns true only when a web journal has been read. Otherwise it shows the loading dialog,
     * starts a publish and returns false, leaving the outcome to the observers.
     */
    private fun isWebJournalReady(): Boolean {
        return composeViewModel.readWebJournal.value?.let {
            true
        } ?: run {
            loadingDialog.show(childFragmentManager, "")
            composeViewModel.publish()
            false
        }
    }

    private fun showTravelbookFragment(webJournalId: String) {
        val diaryFragment = TravelbookFragment()
        val args = Bundle()
        args.putString("diaryId", webJournalId)
        diaryFragment.arguments = args

        navigate(diaryFragment)
    }

    /**
     * The observers were registered with the parent as owner, so they would outlive this view.
     * Removing them stops a recreated view from adding duplicates that still refer to the old
     * view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        composeViewModel.load.removeObserver(journalObserver)
        composeViewModel.publish.removeObserver(publishObserver)
        composeViewModel.readWebJournal.removeObserver(webJournalObserver)
        composeViewModel.readWebJournalError.removeObserver(webJournalErrorObserver)
        clearNavigationIcon()
    }

    override fun getTAG(): String {
        return TAG
    }

    /**
     * Only failures are acted on, and they are only logged.
     */
    override fun onResult(success: Boolean, reason: String?) {
        if(!success) {
            Log.wtf("failed to write change file. ${reason?:""}")
        }
    }

    /**
     * Each item's type is a layout resource id, so getItemViewType returns the layout and
     * onCreateViewHolder inflates it directly with no mapping table.
     */
    class Adapter(
            val items : List<RecyclerItem>,
            val pageChangeObserver: ChangeObserver,
            val callback : Callback) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        interface Callback {
            fun onPageChanged(page: Page)
            fun onJournalChanged(journal: Diary)
            fun onJournalSettingClick()
            fun cacheJournalCover(journal: Diary)
            fun onMarkerClick(scrollTo: Int)
            fun onDateClick(scrollTo: Int)
        }

        abstract class RecyclerItem {
            abstract val type: Int
        }

        class HeaderItem(val journal: Diary) : RecyclerItem() {
            override val type: Int
                get() = R.layout.fragment_compose_header

        }

        class EntryItem(val page: Page) : RecyclerItem() {
            override val type: Int
                get() = R.layout.fragment_compose_journal_entry
        }

        class BottomItem : RecyclerItem() {
            override val type: Int
                get() = R.layout.fragment_compose_bottom
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The item is looked up by holder.adapterPosition, not by the position parameter, and new
         * callback objects are created on every bind.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[holder.adapterPosition]

            if(item is HeaderItem) {
                holder.itemView.findViewById<ComposeHeaderView>(R.id.headerView).init(item.journal, object : ComposeHeaderView.Callback{
                    override fun onJournalChanged(journal: Diary) {
                        callback.onJournalChanged(journal)
                    }

                    override fun onJournalSettingClick() {
                        callback.onJournalSettingClick()
                    }

                    override fun cacheJournalCover(journal: Diary) {
                        callback.cacheJournalCover(journal)
                    }

                    // The header reports page indices without the header row; adding 1 turns them
                    // into adapter positions, so index 0 becomes position 1.
                    override fun onMarkerClick(recyclerItemPosition: Int) {
                        Log.i("scroll to position ${recyclerItemPosition+1}")
                        callback.onMarkerClick(recyclerItemPosition+1)
                    }

                    override fun onDateClick(recyclerItemPosition: Int) {
                        Log.i("scroll to position ${recyclerItemPosition+1}")
                        callback.onDateClick(recyclerItemPosition+1)
                    }
                })
            }

            if(item is EntryItem) {
                holder.itemView.findViewById<ComposeEntryView>(R.id.entryView).init(item.page, pageChangeObserver, object : EntryView.Callback{
                    override fun onCloseClick(page: Page) {

                    }

                })
                // Edits made in the entry view reach the fragment's callback, which saves the page
                // through the view model.
                holder.itemView.findViewById<ComposeEntryView>(R.id.entryView).setPageChangedCallback(object : EntryView.PageChangeCallback{
                    override fun onChanged(page: Page) {
                        callback.onPageChanged(page)
                    }
                })
            }


        }

        /**
         * Holds no view references, so the header and entry views are looked up again with
         * findViewById on each bind.
         */
        class ViewHolder(v : View) : RecyclerView.ViewHolder(v)
    }
}
