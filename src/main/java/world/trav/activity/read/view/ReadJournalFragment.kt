package world.trav.activity.read.view

import android.animation.ValueAnimator
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.explore.diary.MobileDiaryFollowStatusJson
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.diary.MobileDiaryLoveStatusJson
import cc.jalralix.trav.explore.list.model.DiaryJson
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.page.Date
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.page.Item
import cc.jalralix.trav.page.TextItem
import cc.jalralix.trav.util.Util

import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu

import de.hdodenhof.circleimageview.CircleImageView

import timber.log.Timber

import world.trav.activity.entry.view.v2.BaseEntryView
import world.trav.activity.imageViewer.ImageViewerAct
import world.trav.activity.map.journalMap.view.MapFragment
import world.trav.activity.map.location.view.ReadLocationFragment
import world.trav.activity.read.viewModel.ReadViewModel
import world.trav.uicomponent.base.NoStatusBarFragment
import world.trav.uicomponent.base.recyclerview.AppRecyclerView
import world.trav.util.DateUtils
import world.trav.util.ImageUtils

/**
 * Shows one journal as a scrolling list: a cover row, then one row per page that has items, plus a
 * floating menu for sharing, a map and jumping to a date. The data comes from a ReadViewModel
 * scoped to the parent fragment, so without a parent fragment no observers are attached and
 * nothing is shown. A journal update rebuilds the whole list, while author, follow and love
 * updates rebuild only the cover row.
 */
open class ReadJournalFragment : NoStatusBarFragment() {

    override fun getNavigationUpIcon(): Int {
        return R.drawable.ic_baseline_arrow_white_24px
    }

    override fun getTAG(): String {
        return "ReadJournalFragment"
    }

    override fun displayNavigationAsUp(): Boolean {
        return false
    }

    /**
     * Set from the parent fragment in onViewCreated. It is lateinit, so reading it before then
     * throws, which is why onDestroyView checks isInitialized first.
     */
    protected lateinit var readViewModel: ReadViewModel
    /**
     * Scroll state of the list's layout manager. It is read from the saved bundle in onCreate and
     * consumed by setupRecyclerView.
     */
    protected var recyclerViewState: Parcelable? = null
    /**
     * Root view kept from onViewCreated. Methods that need the layout do nothing while it is null.
     */
    protected var v: View? = null
    override fun toShowFab(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.read_journal, container, false)

    }

    /**
     * The ViewModel is taken from the parent fragment rather than this one, so its data outlives
     * this fragment's view and is shared with anything else that asks the parent for it. Observers
     * are registered with this fragment as lifecycle owner and fire only once it is at least
     * started, which is after v is set below.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parentFragment = parentFragment
        if (parentFragment != null) {
            readViewModel = ViewModelProviders.of(parentFragment).get(ReadViewModel::class.java)
            readViewModel.load.observe(this, journalObserver)
            readViewModel.author.observe(this, authorObserver)
            readViewModel.followStatus.observe(this, followObserver)
            readViewModel.loveStatus.observe(this, loveObserver)
        }
        this.v = view
    }

    /**
     * Rows handed to the recycler view: index 0 is the cover, then one row per page with items. A
     * fresh list replaces it on every showJournal call.
     */
    protected var contentItem = ArrayList<AppRecyclerView.ContentItem>()

    /**
     * A null journal is ignored, so the list keeps whatever it last showed.
     */
    private val journalObserver = object : Observer<MobileDiaryJson> {
        override fun onChanged(json: MobileDiaryJson?) {
            if (json == null) {
                return
            }
            showJournal(json)
        }
    }

    /**
     * This observer and the follow and love observers ignore the value passed in. Each calls
     * updateJournalCover, which reads the current values of all three from the ViewModel, so any
     * one change rebuilds the same complete cover.
     */
    private val authorObserver = object : Observer<DiaryJson.User> {
        override fun onChanged(json: DiaryJson.User?) {
            if (json == null) {
                return
            }
            updateJournalCover()

        }
    }

    private val followObserver = object : Observer<MobileDiaryFollowStatusJson> {
        override fun onChanged(json: MobileDiaryFollowStatusJson?) {
            if (json == null) {
                return
            }
            updateJournalCover()

        }
    }

    private val loveObserver = object : Observer<MobileDiaryLoveStatusJson> {
        override fun onChanged(json: MobileDiaryLoveStatusJson?) {
            if (json == null) {
                return
            }
            updateJournalCover()

        }
    }

    /**
     * Runs on every journal update. dates, dateToPageIndex and imageList are reset before
     * createContentItems refills them; otherwise a reload would keep stale dates and append every
     * page's images again. Nothing happens if the view is gone.
     */
    open fun showJournal(journal: MobileDiaryJson) {
        v?.run {
            contentItem = ArrayList<AppRecyclerView.ContentItem>()
            // The cover goes first because the date jump and the cover update both assume it sits
            // at position 0.
            contentItem.add(createCoverItem(this, journal))
            dates = ArrayList<String>()
            dateToPageIndex = ArrayList<Int>()
            imageList = ArrayList<String>()
            createContentItems(journal, contentItem)
            val recyclerView = v!!.findViewById<ReadJournalRecyclerView>(R.id.readJournalRecyclerView)
            setupRecyclerView(journal, recyclerView)
            // Called on every update, so each fab listener is replaced and captures the latest
            // journal.
            setupFab(this, journal)
        }
    }

    /**
     * dates holds each distinct formatted date in page order. dateToPageIndex holds, at the same
     * index, the row position of the first page with that date. For example, pages dated A, A, B
     * give dates [A, B] and dateToPageIndex [0, 2]. imageList collects every image source across
     * all pages in list order for the image viewer.
     */
    protected var dates = ArrayList<String>()
    protected var dateToPageIndex = ArrayList<Int>()
    protected var imageList = ArrayList<String>()

    /**
     * The callback turns cover taps into ViewModel calls or a share intent, and item clicks do
     * nothing. Scroll listeners are cleared first so repeated calls don't stack listeners on the
     * same view.
     */
    open fun setupRecyclerView(journal: MobileDiaryJson, recyclerView: ReadJournalRecyclerView) {
        val callback = object : ReadJournalActionCallback {

            override fun onShareClick() {
                share(journal.id)
            }

            override fun onFollowClick() {
                readViewModel.followJournal(journal.id)
            }

            override fun onLoveClick() {
                readViewModel.loveJournal(journal.id)
            }

            override fun onItemClick(position: Int, dataHolder: AppRecyclerView.DataHolder) {
            }
        }
        recyclerView.init(contentItem.toTypedArray(), callback)
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(RecyclerViewOnScrollListener(recyclerView.context))
        // recyclerViewState is set only in onCreate and cleared once applied, so this restore runs
        // only on the first showJournal call after a recreation.
        if (recyclerViewState != null) {
            activity?.run {
                RecyclerViewOnScrollListener.afterJournalCover(this)
            }
            recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
            recyclerViewState = null
        }
    }



    open fun createContentItems(journal: MobileDiaryJson, contentItem: ArrayList<AppRecyclerView.ContentItem>) {
        // pos advances only for pages that get a row, so it is the row position in the list
        // after the cover rather than the index into journal.pages.
        var pos = 0
        for (page in journal.pages) {
            // Pages with null items get no row and no date entry, so the date dialog cannot jump
            // to them.
            if (page.items != null) {
                contentItem.add(createContentItem(page, pos, journal))
                pos++
            }
        }
    }

    /**
     * Row data for one page: the journal plus the page's prepared holder, which onBindView reads
     * back.
     */
    class EntryHolder(val journal: MobileDiaryJson, val page: BaseEntryView.EntryHolder) : AppRecyclerView.DataHolder()

    /**
     * Each fab first collapses the floating menu and then acts.
     */
    private fun setupFab(view: View, journal: MobileDiaryJson) {
        view.findViewById<FloatingActionButton>(R.id.fabShare).setOnClickListener {
            view.findViewById<FloatingActionsMenu>(R.id.getbasefab).collapse()
            share(journal.id)

        }
        /**
         * The map dialog receives the whole journal as a parcelable under "mobileDiary" and is
         * shown as a child fragment.
         */
        view.findViewById<FloatingActionButton>(R.id.fabMap).setOnClickListener {
            view.findViewById<FloatingActionsMenu>(R.id.getbasefab).collapse()
            val mapFragment = MapFragment()
            var bundle = Bundle()
            bundle.putParcelable("mobileDiary", journal)
            mapFragment.arguments = bundle
            mapFragment.show(childFragmentManager, "mapFragment")
        }
        /**
         * Lists the distinct dates in page order. Choosing entry which scrolls to the first row of
         * that date.
         */
        view.findViewById<FloatingActionButton>(R.id.fabCalendar).setOnClickListener {
            view.findViewById<FloatingActionsMenu>(R.id.getbasefab).collapse()
            val items = dates.toTypedArray()

            // The dates are read when the fab is clicked, so after a reload the dialog shows the
            // freshly rebuilt list.
            val builder = AlertDialog.Builder(view.context)
            builder.setTitle(R.string.choose_date)
            builder.setItems(items) { _, which ->
                val layoutManager = view.findViewById<ReadJournalRecyclerView>(R.id.readJournalRecyclerView).layoutManager
                // +1 skips the cover item at the top of the list
                layoutManager!!.scrollToPosition(dateToPageIndex[which] + 1)

            }

            val dialog = builder.create()
            dialog.show()
        }

    }


    /**
     * Builds the row for one page. As a side effect it records the page's date and images in
     * dates, dateToPageIndex and imageList, so it must be called in page order with pos counting
     * rows.
     */
    open fun createContentItem(p: MobileDiaryJson.Page, pos: Int, journal: MobileDiaryJson): AppRecyclerView.ContentItem {
        // Any failure while parsing or formatting the date is swallowed and pretty keeps its
        // initial value. All such pages then share a single entry in the date list.
        var pretty = ""
        try {
            val standardDate = DateUtils.getStandardDateFromMobileJson(p.created_time.date)
            if (standardDate != null) {
                val prettyDate = Util.getPrettyDate(standardDate)
                if (prettyDate != null) {
                    pretty = prettyDate
                }
            }
        } catch (e: Exception) {
        }

        // Only the first page with a given date is recorded, so the dialog jumps to the start of
        // that day.
        if (!dates.contains(pretty)) {
            dates.add(pretty)
            dateToPageIndex.add(pos)
        }
        val readPageHolder = ReadPageHolder(p)
        // Images are appended page by page, so imageList follows the order in which images appear
        // while scrolling.
        imageList.addAll(readPageHolder.images)

        return AppRecyclerView.ContentItem(R.layout.read_journal_entry,
                EntryHolder(journal, readPageHolder), object : AppRecyclerView.DataBindingCallback {
            // Reads the page from the holder passed in and fills the entry view. Taps on locations
            // and images are handled by the callbacks below.
            override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                val page = (data as EntryHolder).page
                view.findViewById<ReadEntryView>(R.id.entry).init(page, object : ReadEntryView.Callback {
                    // Opens a ReadLocationFragment dialog for the tapped location.
                    override fun onLocationClick(location: Location) {
                        var readLocationFragment = ReadLocationFragment()
                        readLocationFragment.setLocation(location)
                        readLocationFragment.show(childFragmentManager, "")
                    }

                    // Opens the full-screen viewer on all of the journal's images, starting at the
                    // tapped one. A path not found in imageList (indexOf returns -1) starts the
                    // viewer at position 0.
                    override fun onImagePlaceHolderItemClick(path: String) {
                        val intent = Intent(context, ImageViewerAct::class.java)
                        val position = if (imageList.toTypedArray().indexOf(path) >= 0) imageList.toTypedArray().indexOf(path) else 0

                        intent.putExtra(ImageViewerAct.IMAGE_PATHS, imageList.toTypedArray())
                        intent.putExtra(ImageViewerAct.IMAGE_POSITION, position)
                        startActivity(intent)
                    }

                })
            }
        })
    }


    /**
     * Row data for the cover: the journal plus whatever author, follow and love values were known
     * when the row was built.
     */
    class CoverDataHolder(val journal: MobileDiaryJson, val author: DiaryJson.User?, var followStatus: MobileDiaryFollowStatusJson?, var loveStatus: MobileDiaryLoveStatusJson?) : AppRecyclerView.DataHolder()
    /**
     * Snapshots the current author, follow and love values from the ViewModel when it is called.
     * Any of them may still be null, and binding then leaves those views as the layout defines
     * them.
     */
    private fun createCoverItem(rootView: View, journal: MobileDiaryJson)
            : AppRecyclerView.ContentItem {
        val author = readViewModel.author.value
        val followStatus = readViewModel.followStatus.value
        val loveStatus = readViewModel.loveStatus.value
        var dataholder = CoverDataHolder(journal, author, followStatus, loveStatus)
        return AppRecyclerView.ContentItem(
                R.layout.read_journal_cover, dataholder,
                object : AppRecyclerView.DataBindingCallback {
                    override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                        val dataHolder = data as CoverDataHolder
                        val journal = dataHolder.journal
                        val author = dataHolder.author
                        val followStatus = dataHolder.followStatus
                        val loveStatus = dataHolder.loveStatus
                        // Requires the recycler view to pass back the ReadJournalActionCallback
                        // given to init in setupRecyclerView.
                        val readJournalActionCallback = actionCallback as ReadJournalFragment.ReadJournalActionCallback
                        view.run {
                            findViewById<TextView>(R.id.journalName).text = journal.name
                            findViewById<TextView>(R.id.journalDescription).text = journal.about
                            // Toggles the description. If its measured height is 0, it animates
                            // open to dim170dp; otherwise it animates closed to 0. Each frame
                            // writes the animated value into the view's layout height.
                            findViewById<TextView>(R.id.viewDescription).setOnClickListener {
                                val height = (view.findViewById<TextView>(R.id.journalDescription).measuredHeight)
                                val desHeight = if (height == 0) rootView.context.resources.getDimension(R.dimen.dim170dp).toInt() else 0
                                val animator = ValueAnimator.ofInt(view.findViewById<TextView>(R.id.journalDescription).measuredHeight, desHeight)
                                animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                                    override fun onAnimationUpdate(valueAnimator: ValueAnimator?) {
                                        val value = valueAnimator!!.animatedValue as Int
                                        var layoutParams = view.findViewById<TextView>(R.id.journalDescription).layoutParams
                                        layoutParams.height = value
                                        (view.findViewById<TextView>(R.id.journalDescription)).layoutParams = layoutParams
                                    }

                                })
                                animator.setDuration(Util.getConfigLongAnimTime(rootView.context))
                                animator.start()
                            }
                            // The creation date becomes an empty string when either parsing or
                            // formatting returns null.
                            val standardDate = DateUtils.getStandardDateFromMobileJson(journal.created_at)
                            var date = if (standardDate == null) "" else Util.getPrettyDate(standardDate)
                            date = if (date == null) "" else date
                            findViewById<TextView>(R.id.date).text = date
                            ImageUtils.glideShow(rootView.context, findViewById<ImageView>(R.id.journalCover), journal.cover.local_source)
                            // The plural resource picks its form by view_count and also formats
                            // the number into the text.
                            findViewById<TextView>(R.id.viewCount).text = rootView.resources.getQuantityString(R.plurals.view, journal.view_count, journal.view_count)
                            if (author != null) {
                                ImageUtils.glideShow(rootView.context, findViewById<CircleImageView>(R.id.profileImage), author.picture)
                                findViewById<TextView>(R.id.profileName).text = author.name
                            }
                            // A follow_status of 1 shows the primary-colour icon and any other
                            // value shows the white one; love_status works the same way below. A
                            // null status leaves the icon unchanged.
                            if (followStatus != null) {
                                if (followStatus.follow_status == 1) {
                                    findViewById<ImageView>(R.id.followView).setImageResource(R.drawable.ic_rss_feed_primarycolor_24px)
                                } else {
                                    findViewById<ImageView>(R.id.followView).setImageResource(R.drawable.ic_rss_feed_white_24px)
                                }
                            }
                            if (loveStatus != null) {
                                if (loveStatus.love_status == 1) {
                                    findViewById<ImageView>(R.id.loveView).setImageResource(R.drawable.ic_favorite_primarycolor_24px)
                                } else {
                                    findViewById<ImageView>(R.id.loveView).setImageResource(R.drawable.ic_favorite_white_24px)

                                }
                            }
                            // Listeners are set on every bind, so each rebind replaces the
                            // previous ones.
                            findViewById<ImageView>(R.id.followView).setOnClickListener {
                                readJournalActionCallback.onFollowClick()
                            }
                            findViewById<ImageView>(R.id.loveView).setOnClickListener {
                                readJournalActionCallback.onLoveClick()
                            }
                            findViewById<ImageView>(R.id.shareView).setOnClickListener {
                                readJournalActionCallback.onShareClick()
                            }
                        }
                    }
                })
    }

    /**
     * Passed to recyclerView.init as the adapter's action callback and cast back in the cover's
     * onBindView.
     */
    interface ReadJournalActionCallback : AppRecyclerView.AdapterActionCallback {
        fun onShareClick()

        fun onFollowClick()
        fun onLoveClick()
    }

    /**
     * Builds the journal's URL with ServerRequest.buildUrl from "diary/" plus the id. It is then
     * sent as plain text through the system chooser.
     */
    protected fun share(jid: String) {
        var shareText = ServerRequest.buildUrl(context, "diary/" + jid)
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, this@ReadJournalFragment.resources.getText(R.string.share_via)))
    }


    /**
     * Converts one page's raw items into the entry model that ReadEntryView shows. Text items with
     * text become TextItem, image items become one ImageItem holding their sub-images, and other
     * types are dropped. It also collects the image sources in order for the viewer.
     */
    class ReadPageHolder(val page: MobileDiaryJson.Page) : BaseEntryView.EntryHolder() {
        override val items = ArrayList<Item>()
        private val imageList = ArrayList<String>()
        override val location: Location?
        override val date: Date?

        val images: Array<String>
            get() = imageList.toTypedArray()

        init {
            // page.items is iterated directly. createContentItems builds this holder only for
            // pages whose items are not null.
            for (it in page.items) {
                if (it.type == "text") {
                    if (it.text != null) {
                        items.add(TextItem(it.text))
                    }
                } else if (it.type == "image") {
                    if (it.sub_items != null) {
                        val imageItems = ArrayList<ImageItem.SubItem>()
                        for (subItem in it.sub_items!!) {
                            var imagePath: String? = null
                            var imageLat: Double = 0.0
                            var imageLng: Double = 0.0
                            // Sub-images without a local source are skipped, so they appear
                            // neither in the ImageItem nor in imageList.
                            if (subItem.local_image?.source != null) {
                                imagePath = subItem.local_image?.source
                                val imageUri = Uri.parse(imagePath)
                                val imageSubItem = ImageItem.SubItem(imageUri)
                                // A sub-image gets a location only when its place has one, and the
                                // latitude and longitude must then be non-null.
                                if (subItem.place?.location != null) {
                                    imageLat = subItem.place?.location!!.latitude!!
                                    imageLng = subItem.place!!.location!!.longitude!!
                                    val imageLocation = Location.newLocation(imageLat, imageLng, subItem.place!!.name)
                                    imageSubItem.location = imageLocation
                                }
                                imageItems.add(imageSubItem)
                                imageList.add(subItem.local_image?.source!!)
                            }
                        }
                        // When every sub-image is skipped, this still adds an ImageItem with an
                        // empty list.
                        items.add(ImageItem(imageItems))

                    }
                }
            }
            // location and date are vals without initializers, so each branch must assign them
            // exactly once in init.
            if (page.place?.location != null) {
                location = Location.newLocation(page.place?.location!!.latitude!!, page.place?.location!!.longitude!!, page.place?.name)
            } else {
                location = null
            }
            if (page.created_time?.date != null) {
                date = Date.newDate(DateUtils.getStandardDateFromMobileJson(page.created_time?.date!!))
            } else {
                date = null
            }
        }


    }

    /**
     * Only the scroll state is restored here. The journal itself comes back through the ViewModel
     * observers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {

            recyclerViewState = savedInstanceState.getParcelable<Parcelable>("recyclerViewState")
        }
        setHasOptionsMenu(true)
        Timber.d("oncreate")

    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("ondestory")

    }

    /**
     * The observers are tied to the fragment's lifecycle, not the view's. Without removal they
     * would stay attached after the view is gone and keep redrawing into the old v. The
     * isInitialized check covers the case with no parent fragment, where nothing was registered.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("ondestoryview")
        if (this::readViewModel.isInitialized) {
            readViewModel.load.removeObserver(journalObserver)
            readViewModel.author.removeObserver(authorObserver)
            readViewModel.followStatus.removeObserver(followObserver)
            readViewModel.loveStatus.removeObserver(loveObserver)
        }

    }

    /**
     * Saves the layout manager's scroll state before the superclass call. If the view is gone,
     * nothing is saved and onCreate finds no state.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        v?.run {
            val recyclerView = v!!.findViewById<ReadJournalRecyclerView>(R.id.readJournalRecyclerView)
            outState.putParcelable("recyclerViewState", recyclerView.layoutManager?.onSaveInstanceState())
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Rebuilds only the cover row from the current journal and status values. It does nothing
     * until a journal has loaded; earlier author or status updates are picked up by the cover that
     * showJournal creates later.
     */
    private fun updateJournalCover() {
        v?.run {
            readViewModel.load.value?.let { journal ->
                val item = createCoverItem(this, journal)
                findViewById<ReadJournalRecyclerView>(R.id.readJournalRecyclerView).updateCover(item)
            }
        }

    }
}
