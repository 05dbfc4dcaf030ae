/*
 * Shows a scrolling list of journals held in an ExploreViewModel owned by the parent fragment, and
 * opens a journal for reading when its row is tapped. onViewCreated fetches the view model,
 * observes its cache and wires up swipe-to-refresh and scroll-to-bottom. Each cache change flows
 * through journalObserver into showJournalList, which turns every DiaryJson into a recycler item.
 * onDestroyView stores the list's scroll state in the view model, and the first list display after
 * the view is recreated reapplies it. The fragment needs a parent fragment, because
 * exploreViewModel is only assigned inside that branch and is read unconditionally afterwards.
 */
package world.trav.activity.explore.v2.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.explore.list.model.DiaryJson

import de.hdodenhof.circleimageview.CircleImageView

import timber.log.Timber

import world.trav.App
import world.trav.activity.explore.v2.viewModel.ExploreViewModel
import world.trav.activity.read.view.ReadFragment
import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.recyclerview.AppRecyclerView
import world.trav.util.ImageUtils
import world.trav.util.executor.AppExecutors

/**
 * Explore page
 * 1. Loads journals and displays them on the UI
 * 2. Handles user interactions in this page
 */
class ExploreListFragment : AppFragment() {

    /**
     * Assigned in onViewCreated from the parent's scope, so the cache and the saved scroll state
     * outlive this fragment's view.
     */
    private lateinit var exploreViewModel: ExploreViewModel
    /**
     * True only when the fragment is recreated from a bundle that onSaveInstanceState wrote; read
     * once in onViewCreated.
     */
    private var restored = false
    /**
     * The view from the latest onViewCreated; showJournalList does nothing while it is null.
     */
    private var v: View? = null
    /**
     * One-shot flag: set on each view creation and cleared by the first list display, so the saved
     * scroll position is applied once per view.
     */
    private var restoreScroll = false

    override fun getTAG(): String = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.explore_fragment, container, false)
    }

    /**
     * Executed after onCreateView
     * Does
     * 1: gets the view model shared with the parent fragment and observes its journal cache
     * 2: sets up the listeners (onRefresh, onScroll)
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")

        parentFragment?.let {
            exploreViewModel = ViewModelProviders.of(it).get(ExploreViewModel::class.java)
            // The parent is the lifecycle owner here, not this view, so the observer is removed by
            // hand in onDestroyView.
            exploreViewModel.cache.observe(it, journalObserver)
        }

        // set up swipe to refresh
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).apply {
            setOnRefreshListener {
                exploreViewModel.cancelLoad()
                exploreViewModel.loadJournals()
                // Polls every 500 ms on a background executor so the sleeping never blocks the UI
                // thread; it stops once the cache has items or the load reports failure.
                AppExecutors.getInstance().networkIO().execute {
                    // wait until data is loaded and cached locally, or the load has failed
                    while (exploreViewModel.cacheSize == 0 && !exploreViewModel.loadFailed) {
                        Thread.sleep(500)
                    }
                    exploreViewModel.refreshFromCache()
                }
            }
        }

        view.findViewById<ExploreRecyclerView>(R.id.exploreRecyclerView).init()
        view.findViewById<ExploreRecyclerView>(R.id.exploreRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // when the last item is reached, refresh the journal list with new items.
                if (!recyclerView.canScrollVertically(1)) {
                    exploreViewModel.refreshFromCache()
                }
            }
        })
        // Fills the list from whatever is already cached.
        exploreViewModel.refreshFromCache()

        if (restored) {
            Timber.d("refresh from cache when ready")
            // After a restore, this also asks the view model to refresh once its cache is ready,
            // since the cache may still be empty at this point.
            exploreViewModel.refreshFromCacheWhenReady()
        }
        restoreScroll = true
        v = view
    }

    private val journalObserver = object : Observer<ArrayList<DiaryJson>> {
        // A null list is ignored, so the current rows stay on screen.
        override fun onChanged(js: ArrayList<DiaryJson>?) {
            js?.let {
                showJournalList(it)
            }
        }
    }

    /**
     * Displays the list of journals (using RecyclerView)
     * @param ds: the journal list you want to display
     */
    private fun showJournalList(ds: ArrayList<DiaryJson>) {

        val v = v ?: return
        // Any arriving data ends a pending swipe-refresh spinner.
        if (v.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing) {
            v.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        }
        // Replaces the displayed rows with the full list, in the cache's order.
        v.findViewById<ExploreRecyclerView>(R.id.exploreRecyclerView).refresh(ds.map {
            constructJournalItem(it)
        })
        // Reapplies the scroll position saved in onDestroyView on the first refresh after the view
        // is created. Throws if the recycler view has no layout manager.
        if (restoreScroll) {
            restoreScroll = false
            v.findViewById<ExploreRecyclerView>(R.id.exploreRecyclerView).layoutManager!!.onRestoreInstanceState(exploreViewModel.recyclerViewState)
        }

    }

    private fun constructJournalItem(journal: DiaryJson) = AppRecyclerView.ContentItem(
            R.layout.journal_item4,
            JournalDataHolder(journal),
            object : AppRecyclerView.DataBindingCallback {
                override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                    // bind data here
                    val journal = (data as JournalDataHolder).journal
                    // Images load only while the fragment has a context; the text fields are bound
                    // regardless.
                    context?.let {

                        ImageUtils.glideShow(it, view.findViewById<ImageView>(R.id.diary_image), journal.picUri)
                        ImageUtils.glideShow(it, view.findViewById<CircleImageView>(R.id.profileImage), journal.user.picture)
                    }
                    view.findViewById<TextView>(R.id.diary_name).text = journal.name
                    view.findViewById<TextView>(R.id.author_name).text = journal.user.name
                    // The count both selects the plural form and fills the placeholder, e.g.
                    // day_count 1 picks the singular form and shows 1.
                    view.findViewById<TextView>(R.id.diary_date_count).text =
                            resources.getQuantityString(R.plurals.day, journal.meta_info.day_count,
                                    journal.meta_info.day_count)
                    view.findViewById<TextView>(R.id.diary_location_count).text =
                            resources.getQuantityString(R.plurals.place, journal.meta_info.location_count,
                                    journal.meta_info.location_count)
                    view.findViewById<TextView>(R.id.diary_photo_count).text =
                            resources.getQuantityString(R.plurals.photo, journal.meta_info.photo_count,
                                    journal.meta_info.photo_count)
                    view.findViewById<TextView>(R.id.diary_desc).text = journal.description

                    // hook on click listener on each item so clicking will navigate to reading that item
                    view.setOnClickListener {
                        // Passes the tapped journal to ReadFragment as a parcelable under
                        // App.DIARY.
                        ReadFragment().apply {
                            val args = Bundle()
                            args.putParcelable(App.DIARY, journal)
                            arguments = args
                            this@ExploreListFragment.navigate(this)
                        }
                    }
                }
            }
    )

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("ondestoryview")
        // Without this, the parent-scoped observer would keep calling showJournalList after this
        // view is gone.
        exploreViewModel.cache.removeObserver(journalObserver)

        v?.let {
            // A null layout manager or state leaves the previously saved state unchanged.
            val state = it.findViewById<ExploreRecyclerView>(R.id.exploreRecyclerView).layoutManager?.onSaveInstanceState()
            if (state != null) {
                exploreViewModel.saveRecyclerViewState(state)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start there is no bundle, so this defaults to false.
        restored = savedInstanceState?.getBoolean("restored") ?: false
        Timber.d("oncreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("ondestory")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Marks any later recreation from this bundle as restored.
        outState.putBoolean("restored", true)
        super.onSaveInstanceState(outState)
    }

    override fun displayNavigationAsUp(): Boolean = false

    /**
     * Wraps a journal so the binding callback can cast its data holder back and read it.
     */
    class JournalDataHolder(val journal: DiaryJson) : AppRecyclerView.DataHolder()

    companion object {

        const val TAG = "ExploreListFragment"
    }


}
