/*
 * Shows one travel journal and lets the user follow it, love it, share it and act on its items. A
 * DiaryJson from the intent, or from saved state, fills the collapsing header at once; then
 * JournalViewModel loads the full MobileDiaryJson and its follow, love and author data through
 * LiveData observers. Each successful load rebuilds pageListItems, a flat list for
 * ViewJournalAdapter: the cover row at index 0, then a page-info row and item rows per page, then
 * an empty box. Header buttons and cover-row callbacks edit the same coverItem and
 * JournalActionCache, and they send ServerRequest tasks whose onComplete rolls back failed follows
 * and diary loves.
 */
package world.trav.activity.explore.journal.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.StrictMode
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.app.CloudMessaging
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.explore.diary.MobileDiaryFollowStatusJson
import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.diary.MobileDiaryLoveStatusJson
import cc.jalralix.trav.explore.list.model.DiaryJson
import cc.jalralix.trav.imageViewer.ImageViewer
import cc.jalralix.trav.map.DiaryMapAct
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.map.LocationAct
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.page.Item
import cc.jalralix.trav.page.PageInfoItem
import cc.jalralix.trav.page.TextItem
import cc.jalralix.trav.pageList.CoverItem
import cc.jalralix.trav.pageList.FollowStatusItem
import cc.jalralix.trav.pageList.ListItem
import cc.jalralix.trav.pageList.LoveStatusItem
import cc.jalralix.trav.pageList.PageListItem
import cc.jalralix.trav.pageList.ServerDiaryReader
import cc.jalralix.trav.pageList.WebDiary
import cc.jalralix.trav.profile.JournalActionCache
import cc.jalralix.trav.profile.UserProfile
import cc.jalralix.trav.traveller.TravellerAct
import cc.jalralix.trav.util.UILoader
import cc.jalralix.trav.util.Util

import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonSyntaxException

import java.text.ParseException
import java.util.Date

import world.trav.App.Companion.DIARY
import world.trav.App.Companion.LOG_I
import world.trav.activity.explore.journal.viewModel.JournalViewModel
import world.trav.uicomponent.FeedbackBottomSheet
import world.trav.util.Log
import world.trav.util.NoCacheException

/**
 * Acts as the callback target for server requests, the page-list adapter, the diary reader, swipe
 * refresh, the feedback sheet, the love-user sheet and the item menu, so all of their events land
 * on the main activity state below.
 */
class ViewJournalAct : AppCompatActivity(),
        ServerRequest.Callback,
        ViewJournalAdapter.Callback,
        ServerDiaryReader.Callback,
        SwipeRefreshLayout.OnRefreshListener,
        FeedbackBottomSheet.Callback,
        LoveUserBottomSheet.Callback,
        ItemMenuFragment.Callback {

    /**
     * INVITE_FOLLOW and INVITED are intent extra keys read in initState. The numbers are request
     * codes handed to ServerRequest or startActivityForResult, and onComplete and onActivityResult
     * tell results apart by comparing against them with ==, so each code must stay distinct.
     */
    companion object {
        var INVITE_FOLLOW = "inviteFollow"
        var INVITED = "invited"

        private const val DIARY_REQUEST = 1
        private const val DIARY_LOVE_STATUS_REQUEST = 2
        private var LOVE_DIARY_REQUEST = 3
        private var UNLOVE_DIARY_REQUEST = 4
        private const val DIARY_USERPROFILE_REQUEST = 5
        private var VIEW_DIARY_MAP = 6
        private var FEEDBACK_REQUEST = 7
        private const val DIARY_FOLLOW_STATUS_REQUEST = 8
        private var FOLLOW_DIARY_REQUEST = 9
        private var LOVE_ITEM_REQUEST = 10
        private var COMMENT_ITEM_REQUEST = 11
        private var VIEW_LOCATION_REQUEST = 12
    }

    /**
     * dates and dateToPageIndex are parallel lists: dates[i] is a formatted page date and
     * dateToPageIndex[i] is the list position of the first page-info row with that date. Example:
     * page 0 dated A at position 1 with two items, page 1 also dated A, and page 2 dated B at
     * position 6 give dates [A, B] and positions [1, 6].
     */
    private val dates = ArrayList<String>()
    private val dateToPageIndex = ArrayList<Int>()

    private lateinit var journalNameView: TextView
    private lateinit var journalCover: ImageView
    private lateinit var journalDate: TextView
    private lateinit var profileImage: ImageView
    private lateinit var profileName: TextView
    private lateinit var journalDescription: TextView

    private lateinit var journalViewModel: JournalViewModel

    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Short animation duration from Util, set in initUI and used by the fade animations in
     * showArrowUp and showUser.
     */
    private var animeTime: Int = 0

    private var toolbar: Toolbar? = null
    private var fab: FloatingActionButton? = null
    private var appBar: AppBarLayout? = null
    private var menuChooseDate: MenuItem? = null
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Holds the StrictMode policies that were in force before the diary map opened, so
     * onActivityResult can restore them when the map returns.
     */
    private var oldThreadPolicy: StrictMode.ThreadPolicy? = null
    private var oldVmPolicy: StrictMode.VmPolicy? = null
    private var uiLoader: UILoader? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var progressBar: ProgressBar? = null
    private var downArrow: ImageView? = null
    private var feedbackBottomSheet: FeedbackBottomSheet? = null

    /**
     * Set in initState and dereferenced with !! throughout, so every later step assumes the intent
     * or saved state supplied it.
     */
    private var diaryJson: DiaryJson? = null
    /**
     * The fully loaded journal from the view model; it stays null until showJournal accepts a
     * result with a non-empty id.
     */
    private var mobileDiaryJson: MobileDiaryJson? = null
    /**
     * Kept so that the cover-row love callback can flip love_status locally without waiting for a
     * reload.
     */
    private var mobileDiaryLoveStatusJson: MobileDiaryLoveStatusJson? = null
    private var diaryAdapter: ViewJournalAdapter? = null
    private var journalActionCache: JournalActionCache? = null
    /**
     * A copy of the loaded pages; PageListItem.pageIndex indexes into this list, and onItemClick
     * uses it to find a page id.
     */
    private var pages: ArrayList<MobileDiaryJson.Page>? = null
    /**
     * Backing list of the adapter. Index 0 always holds coverItem, and each status change writes
     * coverItem back to index 0 and notifies position 0.
     */
    private var pageListItems: ArrayList<ListItem>? = null
    /**
     * Users who loved the journal. initData moves the current user to the front, loveDiary inserts
     * the current user at index 0 and unLoveDiary removes them.
     */
    private var loveUsers: ArrayList<DiaryJson.User>? = null
    /**
     * Author profile from the view model; it stays null until showUser runs, so onAuthorClick does
     * nothing before then.
     */
    private var authorJson: DiaryJson.User? = null

    /**
     * coverItem is the model of the cover row; the cover* views are the header's follow and love
     * buttons, which are recolored separately from the row.
     */
    private var coverItem: CoverItem? = null
    private var coverFollowView: ImageView? = null
    private var coverFollowText: TextView? = null
    private var coverLoveView: ImageView? = null
    private var coverLoveText: TextView? = null

    /**
     * Read from the intent on every creation. When either flag is set, subscribeJournal uses the
     * private follow endpoint. inviteFollowSent keeps the automatic invite follow to one per
     * activity instance.
     */
    var inviteFollow = false
    var invited = false
    private var inviteFollowSent = false

    /**
     * The order matters: initState must set diaryJson before initUI reads its fields and before
     * initViewModel passes its id to loadJournal.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_journal)

        initState(savedInstanceState)
        initUI()
        initViewModel()
    }

    /**
     * The observers are tied to this activity's lifecycle and are registered before loadJournal,
     * so a result posted by the first load reaches them.
     */
    private fun initViewModel() {
        journalViewModel = ViewModelProviders.of(this).get(JournalViewModel::class.java)
        journalViewModel.getJournal().observe(this, Observer { journal ->
            showJournal(journal)
        })

        journalViewModel.getJournalError().observe(this, Observer { throwable ->
            showJournalError(throwable)
        })

        journalViewModel.getFollow().observe(this, Observer { follow ->
            showFollowStatus(follow)
        })

        journalViewModel.getLoveStatus().observe(this, Observer { love ->
            showLove(love)
        })

        journalViewModel.getUserProfile().observe(this, Observer { user ->
            showUser(user)
        })

        journalViewModel.getSnackbarMessage().observe(this, Observer { message ->
            showSnackbar(message)
        })

        // The current user id uses a safe call, so a missing profile passes null to the view model
        // instead of failing here.
        journalViewModel.loadJournal(diaryJson!!.id, inviteFollow,
                UserProfile.getInstance(this)?.id)
    }

    /**
     * A null message shows nothing; otherwise the snackbar is anchored on the toolbar.
     */
    private fun showSnackbar(message: String?) {
        message?.let {
            Snackbar.make(toolbar!!, message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Repeats the initial load; the refresh spinner is stopped by showContent once a journal
     * arrives.
     */
    override fun onRefresh() {
        journalViewModel.loadJournal(diaryJson!!.id, inviteFollow,
                UserProfile.getInstance(this)?.id)
    }

    private fun initUI() {
        // init view.
        appBar = findViewById(R.id.app_bar)
        toolbar = findViewById(R.id.toolbar)
        // The offset i is 0 when fully expanded and -(app bar height - toolbar height) when fully
        // collapsed; any other value counts as expanding. Example: a 600 px app bar with a 150 px
        // toolbar reports -450 when collapsed.
        appBar!!.addOnOffsetChangedListener { _, i ->
            when {
                i == 0 -> onAppbarExpanded()
                i == -appBar!!.height + toolbar!!.height -> {
                    Log.i(LOG_I, "appbar collapsed.")
                    onAppbarCollapsed()
                }
                else -> onAppbarExpanding()
            }
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        fab = findViewById(R.id.fab)
        // The FAB starts hidden and fully transparent; onAppbarCollapsed shows it and fades it in.
        fab!!.visibility = View.GONE
        fab!!.alpha = 0f
        fab!!.setOnClickListener { share() }

        // The same params object is assigned to both the spinner and the error container, so both
        // sit centered at the top.
        val params = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        findViewById<View>(R.id.loading_spinner).layoutParams = params
        findViewById<View>(R.id.loading_error_container).layoutParams = params
        val adapterView = findViewById<View>(R.id.loading_container)

        recyclerView = findViewById(R.id.page_list)
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = linearLayoutManager
        collapsingToolbarLayout = findViewById(R.id.toolbar_layout)
        collapsingToolbarLayout!!.setExpandedTitleTextAppearance(R.style.scrolling_title_style)
        // The expanded title is drawn in a transparent color, so title text shows only when the
        // bar collapses; onAppbarCollapsed sets the journal name and onAppbarExpanding clears it.
        collapsingToolbarLayout!!.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent))
        collapsingToolbarLayout!!.title = " "

        swipeRefresh = findViewById(R.id.swiperefresh)
        swipeRefresh!!.setOnRefreshListener(this)
        // UILoader switches between the loading container and the content; the loader stays up
        // until showContent or showLoadError replaces it.
        uiLoader = UILoader(this, adapterView, swipeRefresh)
        uiLoader!!.showLoader()
        animeTime = Util.getConfigShortAnimTime(this)
        progressBar = findViewById(R.id.progressBar)
        downArrow = findViewById(R.id.downArrow)
        // The down arrow starts invisible; showArrowUp fades it in while fading the progress bar
        // out.
        downArrow!!.alpha = 0f

        // fill what we already know in intent.
        journalCover = findViewById(R.id.journalCover)
        // Glide errors are swallowed, so a bad cover URI leaves the cover blank instead of
        // stopping setup.
        if (this.diaryJson!!.picUri != null) {
            try {
                Glide.with(this)
                        .load(diaryJson!!.picUri)
                        .crossFade()
                        .centerCrop()
                        .into(journalCover)
            } catch (ignore: Exception) {
            }
        }

        journalNameView = findViewById(R.id.journalName)
        if (this.diaryJson!!.name != null) {
            journalNameView.text = diaryJson!!.name
        } else {
            journalNameView.text = ""
        }

        journalDate = findViewById(R.id.journalDate)
        if (this.diaryJson!!.createDate != null) {
            // formatDate returns "" for an unparseable date, so a bad createDate shows as empty
            // text.
            val creatDate = formatDate(diaryJson!!.createDate)
            journalDate.text = creatDate
        } else {
            journalDate.text = ""
        }

        profileImage = findViewById(R.id.profileImage)
        if (diaryJson!!.user != null) {
            // The picture is loaded and made clickable only when it is non-null and non-empty.
            // These header clicks go through onCoverAuthorClick with the intent's user until
            // showUser rebinds them to onAuthorClick.
            if (diaryJson!!.user.picture != null && diaryJson!!.user.picture != "") {
                try {
                    Glide.with(this)
                            .load(diaryJson!!.user.picture)
                            .crossFade()
                            .centerCrop()
                            .into(profileImage)
                } catch (ignore: Exception) {
                }
                profileImage.setOnClickListener { onCoverAuthorClick() }
            }
        }

        profileName = findViewById(R.id.profileName)
        if (diaryJson!!.user != null && diaryJson!!.user.name != null) {
            profileName.text = diaryJson!!.user.name
            profileName.setOnClickListener { onCoverAuthorClick() }
        } else {
            profileName.text = ""
        }

        journalDescription = findViewById(R.id.journalDescription)
        if (diaryJson!!.description != null) {
            journalDescription.text = diaryJson!!.description
        } else {
            journalDescription.text = ""
        }

        // init with default value.
        coverFollowView = findViewById(R.id.followView)
        coverFollowText = findViewById(R.id.followText)
        journalActionCache = JournalActionCache.getInstance(this)
        // The initial follow and love colors come from JournalActionCache, the local record of
        // this device's actions, before the server status arrives. Follow falls back to false on a
        // null cache, while love dereferences the cache with !!.
        val followStatus = journalActionCache?.getFollowDiary(diaryJson!!.id) ?: false
        if (followStatus) {
            coverFollowView!!.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            coverFollowText!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        }
        coverFollowView!!.setOnClickListener { onFollowViewClick() }
        coverFollowText!!.setOnClickListener { onFollowViewClick() }

        coverLoveView = findViewById(R.id.loveView)
        coverLoveText = findViewById(R.id.loveText)
        if (journalActionCache!!.getLoveDiary(diaryJson!!.id)) {
            coverLoveView!!.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            coverLoveText!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        }
        coverLoveView!!.setOnClickListener { onLoveViewClick() }
        coverLoveText!!.setOnClickListener { onLoveViewClick() }

        val shareView = findViewById<ImageView>(R.id.shareView)
        val shareText = findViewById<TextView>(R.id.shareText)
        shareView.setOnClickListener { share() }
        shareText.setOnClickListener { share() }

        val viewCountText = findViewById<TextView>(R.id.viewCount)
        // A count of 0 shows no text; any other count shows the pretty-printed number followed by
        // the views string.
        if (diaryJson!!.view_count != 0) {
            viewCountText.text =
                    "${Util.getPrettyNumber(diaryJson!!.view_count)} ${getString(R.string.views)}"
        } else {
            viewCountText.text = ""
        }
    }

    /**
     * Saved state takes priority over the intent, so a recreated activity keeps the same diary.
     * The invite flags always come from the intent.
     */
    private fun initState(savedInstanceState: Bundle?) {
        if (savedInstanceState?.getParcelable<DiaryJson>(DIARY) != null) {
            diaryJson = savedInstanceState.getParcelable(DIARY)
            if (diaryJson != null) {
                Log.i(LOG_I, "storing instance state " + diaryJson!!.toString())
            }
        } else {
            Log.i(LOG_I, "getting diary from intent")
            diaryJson = intent.getParcelableExtra(DIARY)
        }

        inviteFollow = intent.getBooleanExtra(INVITE_FOLLOW, false)
        invited = intent.getBooleanExtra(INVITED, false)
    }

    /**
     * A null journal leads to the load-error screen. A journal with an empty id gets an indefinite
     * snackbar and an empty content view. Otherwise the meta load (follow, love, user) is
     * requested, and the header and the list are rebuilt from the new data.
     */
    private fun showJournal(journal: MobileDiaryJson?) {
        Log.i("view_journal", "data: $journal.toString()")
        journal?.let {
            if (it.id == "") {
                Snackbar.make(toolbar!!, "diary is either not exist, has been removed " +
                        "or no longer public visible", Snackbar.LENGTH_INDEFINITE).show()
                uiLoader!!.showContent()
                return
            }

            mobileDiaryJson = it
            journalViewModel.loadJournalMeta(mobileDiaryJson!!.id)
            showContent()
            fillCover()
            initData()
            // inviteFollow comes from the intent on every creation, and this branch runs after
            // every successful load, including refreshes and retries. Only the first one in this
            // activity instance sends the follow request and subscribes.
            if (inviteFollow && !inviteFollowSent) {
                inviteFollowSent = true
                followJournal()
                Snackbar.make(toolbar!!, "You are now following ${diaryJson!!.name}",
                        Snackbar.LENGTH_LONG)
                        .show()
            }
        } ?: showLoadError()
    }

    /**
     * Only these two exception types change the UI. A JSON error shows a snackbar but leaves the
     * loader as it is, and any other throwable is only logged.
     */
    private fun showJournalError(t: Throwable?) {
        Log.e("view_journal", "error: $t")
        when (t) {
            is JsonSyntaxException -> Snackbar.make(toolbar!!, "Unable to retrieve diary",
                    Snackbar.LENGTH_LONG).show()
            is NoCacheException -> showLoadError()
        }
    }

    /**
     * The retry action given to UILoader repeats the same loadJournal call used in initViewModel
     * and onRefresh.
     */
    private fun showLoadError() {
        showArrowUp()
        Log.i(LOG_I, "Unable to retrieve diary")
        uiLoader!!.showLoadError("Unable to retrieve diary", {
            journalViewModel.loadJournal(diaryJson!!.id, inviteFollow,
                    UserProfile.getInstance(this)?.id)
        })
    }

    /**
     * Needs coverItem, pageListItems and diaryAdapter built by initData. A follow_status of 1
     * means followed and any other value means not followed. The header is colored only in the
     * followed case and is never cleared here.
     */
    private fun showFollowStatus(follow: MobileDiaryFollowStatusJson?) {
        follow?.let {
            Log.i("view_journal", "show follow " + it.toString())
            if (it.follow_status == 1) {
                coverItem!!.followStatus = FollowStatusItem(FollowStatusItem.STATUS_FOLLOWED)
            } else {
                coverItem!!.followStatus =
                        FollowStatusItem(FollowStatusItem.STATUS_TO_FOLLOW)
            }
            pageListItems!![0] = coverItem!!
            diaryAdapter!!.notifyItemChanged(0)

            if (it.follow_status == 1) {
                coverFollowView!!.setColorFilter(ContextCompat.getColor(this,
                        R.color.colorAccent))
                coverFollowText!!.setTextColor(ContextCompat.getColor(this,
                        R.color.colorAccent))
            }
        }
    }

    /**
     * The love count shown comes from mobileDiaryJson, not from the status object. The status
     * object is stored so onLoveViewClick(Boolean) can update love_status later.
     */
    private fun showLove(love: MobileDiaryLoveStatusJson?) {
        love?.let {
            Log.i("view_journal", "show love " + it.toString())
            mobileDiaryLoveStatusJson = it
            if (it.love_status == 1) {
                coverItem!!.loveStatus = LoveStatusItem(LoveStatusItem.STATUS_LOVED,
                        mobileDiaryJson!!.love_count)
            } else {
                coverItem!!.loveStatus = LoveStatusItem(LoveStatusItem.STATUS_TO_LOVE,
                        mobileDiaryJson!!.love_count)
            }

            // The love-users link is made clickable only when the list is non-empty; nothing here
            // turns it off again.
            loveUsers?.apply {
                if (this.size > 0) {
                    coverItem!!.setLoveUsersClickable(true)
                }
            }
            pageListItems!![0] = coverItem!!
            diaryAdapter!!.notifyItemChanged(0)
        }
    }

    /**
     * Updates both the cover row and the header with the author. It stores authorJson and rebinds
     * the header image and name clicks to onAuthorClick.
     */
    private fun showUser(user: DiaryJson.User?) {
        user?.let {
            Log.i("view_journal", "show user " + it.toString())
            authorJson = user
            coverItem!!.profileImage =
                    ImageItem(if (user.picture != null) arrayOf(Uri.parse(user.picture)) else emptyArray<Uri>())
            coverItem!!.profileName = TextItem(user.name)
            loveUsers?.apply {
                if (this.size > 0) {
                    coverItem!!.setLoveUsersClickable(true)
                }
            }
            pageListItems!![0] = coverItem!!
            diaryAdapter!!.notifyItemChanged(0)

            try {
                if (user.picture != null && user.picture != "") {
                    Glide.with(this)
                            .load(Uri.parse(user.picture))
                            .crossFade()
                            .centerCrop()
                            .into(profileImage)
                }
                // The fade-in and click rebinding sit in the same try block as the Glide load, so
                // an exception from Glide skips them, while the name text below is still set.
                profileImage.animate().alpha(1.0f).setDuration(animeTime.toLong())
                profileImage.setOnClickListener { onAuthorClick() }
                profileName.setOnClickListener { onAuthorClick() }
            } catch (ignore: Exception) {
            }

            profileName.text = user.name
        }
    }

    /**
     * Uses the user embedded in the intent's DiaryJson; a null user opens nothing.
     */
    private fun onCoverAuthorClick() {
        diaryJson!!.user?.let {
            startTravellerAct(it)
        }
    }

    private fun onAppbarExpanding() {
        if (menuChooseDate != null)
            menuChooseDate!!.isVisible = false
        collapsingToolbarLayout!!.title = ""
    }

    /**
     * When collapsed, the date menu item becomes visible, the toolbar shows the journal name, and
     * the FAB is made visible and faded in.
     */
    private fun onAppbarCollapsed() {
        if (menuChooseDate != null)
            menuChooseDate!!.isVisible = true
        if (diaryJson != null && collapsingToolbarLayout != null)
            collapsingToolbarLayout!!.title = diaryJson!!.name


        if (fab != null) {
            fab!!.visibility = View.VISIBLE
            fab!!.animate().alpha(1.0f).setDuration(Util.getConfigShortAnimTime(this).toLong())
        }
    }

    /**
     * Only fades the FAB to alpha 0; its visibility stays VISIBLE after the first collapse.
     */
    private fun onAppbarExpanded() {
        if (fab != null)
            fab!!.animate().alpha(0.0f).setDuration(Util.getConfigShortAnimTime(this).toLong())
    }

    /**
     * Only the lightweight DiaryJson is saved; the full journal is loaded again through the view
     * model on recreation.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        if (diaryJson != null) {
            Log.i(LOG_I, "saving instance state ${diaryJson!!.toString()}")
            savedInstanceState.putParcelable(DIARY, diaryJson)
        }

        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.diaryact_menu, menu)
        // Kept so the app bar handlers can show or hide the date item as the bar collapses and
        // expands.
        menuChooseDate = menu.findItem(R.id.action_choose_date)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        val id = item.itemId

        if (id == R.id.action_show_diary_map) {
            // The thread policy is relaxed to permitAll before opening the map. It is restored
            // in onActivityResult when the map returns, as is the VM policy.
            oldThreadPolicy = StrictMode.getThreadPolicy()
            oldVmPolicy = StrictMode.getVmPolicy()
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder()
                    .detectLeakedRegistrationObjects()
                    .build())
            val intent = Intent(this, DiaryMapAct::class.java)
            // mobileDiaryJson is still null if the journal has not loaded yet, and then the map
            // receives no diary under this key.
            intent.putExtra("mobileDiary", mobileDiaryJson)
            startActivityForResult(intent, VIEW_DIARY_MAP)
        }

        // Unlike the home item, this branch does not return true, so control still reaches
        // super.onOptionsItemSelected.
        if (id == R.id.action_choose_date) {
            showDateList()
        }

        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The dialog lists the date labels; picking index i scrolls the page-info row at
     * dateToPageIndex[i] to the top. Example: with positions [1, 6], choosing the second date
     * scrolls to list position 6.
     */
    private fun showDateList() {
        val choose = dates.toTypedArray()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.choose_date)
                .setItems(choose) { _, i ->
                    linearLayoutManager.scrollToPositionWithOffset(dateToPageIndex[i], 0)
                }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Shares a plain-text link built by ServerRequest.buildUrl from the diary id, through the
     * system chooser.
     */
    private fun share() {
        val url = ServerRequest.buildUrl(this, "diary/${diaryJson!!.id}")

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, url)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_via)))
    }

    /**
     * Only the feedback, follow and diary-love request codes are handled here; results for other
     * codes pass through. success is unboxed with !!, so a null value would throw.
     */
    override fun onComplete(requestCode: Int, success: Boolean?, data: Bundle) {
        if (requestCode == FEEDBACK_REQUEST) {
            if (!success!!) {
                Log.wtf(LOG_I, "unable to send feedback")
                return
            }

            val returnString = data.getString("returnString")
            if (returnString == null) {
                Log.wtf(LOG_I, "return string is empty")
                return
            }
            Log.i(LOG_I, "feedback return string: $returnString")
        }

        // Follow and unfollow both send FOLLOW_DIARY_REQUEST; the "follow" flag in the request
        // bundle tells a failed follow (reset to "not followed") from a failed unfollow.
        if (requestCode == FOLLOW_DIARY_REQUEST) {
            // A failed follow clears the accent from the header and marks the diary unfollowed in
            // the cache; a failed unfollow sets the accent back and marks it followed. A request
            // with no diaryId is not reverted.
            if (!success!!) {
                val id = data.getString("diaryId")
                if (id != null) {
                    if (data.getBoolean("follow", true)) {
                        journalActionCache?.unfollowDiary(id)
                        coverFollowView!!.colorFilter = null
                        coverFollowText!!.setTextColor(Color.WHITE)
                    } else {
                        journalActionCache?.followDiary(id)
                        coverFollowView!!.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
                        coverFollowText!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                    }
                }
            }
        }

        // A failed love is undone in the cache and the header turns white again. loveUsers and the
        // cover row are not changed here.
        if (requestCode == LOVE_DIARY_REQUEST) {
            if (!success!!) {
                val id = data.getString("diaryId")
                if (id != null) {
                    journalActionCache?.unLoveDiary(id)
                    coverLoveView!!.colorFilter = null
                    coverLoveText!!.setTextColor(Color.WHITE)
                }
            }
        }
    }

    /**
     * Rebuilds everything the list needs from mobileDiaryJson: the love users, the pages, the date
     * index and a new adapter. It runs after every successful load, so dates and dateToPageIndex
     * are cleared first.
     */
    private fun initData() {
        // love user.
        loveUsers = if (mobileDiaryJson!!.love_users != null) {
            ArrayList(mobileDiaryJson!!.love_users.toList())
        } else {
            ArrayList()
        }
        var isCurrentUser = false
        // The loop breaks right after remove, so the iterator is not advanced after the list
        // changes. The matched entry is replaced at index 0 by a user built from the local
        // profile.
        for (user in loveUsers!!) {
            if (user.id == UserProfile.getInstance(this).id) {
                loveUsers!!.remove(user)
                isCurrentUser = true
                break
            }
        }
        if (isCurrentUser) {
            loveUsers!!.add(0, createCurrentUser())
        }

        // init pages.
        pages = ArrayList(mobileDiaryJson!!.pages.toList())

        // init data.
        pageListItems = ArrayList()
        dates.clear()
        dateToPageIndex.clear()
        pageListItems!!.add(buildCoverItem())
        for (i in pages!!.indices) {
            val p = pages!![i]
            // Pages with id "dummy" are skipped, but the loop index i is still passed on, so
            // pageIndex keeps pointing at the right entry of pages.
            if (p.id != "dummy")
                // Passing the current size makes each page's rows append after the cover and the
                // earlier pages.
                addPageIntoPageListItem(i, p, pageListItems!!.size)
        }

        pageListItems!!.add(PageListItem.emptyBox())

        // set up adapter.
        diaryAdapter = ViewJournalAdapter(this, pageListItems!!)
        recyclerView!!.adapter = diaryAdapter
    }

    /**
     * Stops the swipe-refresh spinner and swaps the loader for the content, with the arrow and
     * progress fades.
     */
    private fun showContent() {
        showArrowUp()
        swipeRefresh!!.isRefreshing = false
        uiLoader!!.showContent()
    }

    private fun showArrowUp() {
        downArrow!!.animate().alpha(1f).setDuration(animeTime.toLong())
        progressBar!!.animate().alpha(0f).setDuration(animeTime.toLong())
    }

    /**
     * Overwrites the header filled from the intent with the loaded values. The name is set only
     * when non-null, the date is always reformatted, and the description is set only when about is
     * non-null.
     */
    private fun fillCover() {
        if (mobileDiaryJson!!.cover.local_source != null) {
            try {
                Glide.with(this)
                        .load(mobileDiaryJson!!
                                .cover.local_source)
                        .centerCrop()
                        .crossFade()
                        .into(journalCover)
            } catch (ignore: Exception) {
            }
        }
        journalCover.animate().alpha(1f)
                .setDuration(Util.getConfigShortAnimTime(this).toLong())

        if (mobileDiaryJson!!.name != null) {
            journalNameView.text = mobileDiaryJson!!.name
        }
        journalDate.text = formatDate(mobileDiaryJson!!.created_at)

        mobileDiaryJson!!.about?.apply {
            journalDescription.text = mobileDiaryJson!!.about
        }
    }

    /**
     * Any ParseException from the standard-date parser is swallowed, and a null date yields "".
     * Example: an unparseable string returns "", which the cover and page rows show as empty text.
     */
    private fun formatDate(date: String): String {
        var d: Date? = null
        try {
            d = Util.MobileDiaryJson.getStandardDate(date)
        } catch (ignore: ParseException) {
        }

        return if (d == null) {
            ""
        } else Util.getPrettyDate(d)
    }

    /**
     * Builds the cover row with UNKNOWN love and follow status and an empty profile; showLove,
     * showFollowStatus and showUser fill these in later. loveUsers has already been set by
     * initData when this runs.
     */
    private fun buildCoverItem(): ListItem {
        coverItem = CoverItem()
        // init fetched cover pictures.
        coverItem!!.coverPicture =
                ImageItem(if (mobileDiaryJson!!.cover.local_source != null) arrayOf(Uri.parse(mobileDiaryJson!!.cover.local_source)) else emptyArray<Uri>())
        coverItem!!.diaryName = TextItem(mobileDiaryJson!!.name)
        coverItem!!.profileImage = ImageItem(emptyArray<Uri>())
        coverItem!!.profileName = TextItem("")
        coverItem!!.diaryDate = TextItem(formatDate(mobileDiaryJson!!.created_at))
        coverItem!!.diaryDescription = TextItem(mobileDiaryJson!!.about)
        coverItem!!.loveStatus = LoveStatusItem(LoveStatusItem.STATUS_UNKNOWN, mobileDiaryJson!!.love_count)
        coverItem!!.followStatus = FollowStatusItem(FollowStatusItem.STATUS_UNKNOWN)
        loveUsers?.apply {
            if (this.size > 0) {
                coverItem!!.setLoveUsersClickable(true)
            }
        }
        return coverItem!!
    }

    /**
     * Inserts a page-info row at startPositionDefault and then the page's items right after it. A
     * date is recorded only the first time a non-empty date appears, so later pages with the same
     * date do not add entries to the chooser.
     */
    private fun addPageIntoPageListItem(pageIndex: Int, p: MobileDiaryJson.Page, startPositionDefault: Int) {
        // add page.
        var dateString = ""
        if (p.created_time != null && p.created_time.date != null) {
            dateString = formatDate(p.created_time.date)
        }
        val pageInfoItem = PageInfoItem(dateString)
        if (dateString != "" && !dates.contains(dateString)) {
            dates.add(dateString)
            dateToPageIndex.add(startPositionDefault)
        }
        // Only pages whose place has a location get a map location on the info row; the place name
        // goes along with the coordinates.
        if (p.place?.location != null) {
            pageInfoItem.
                    setLocation(Location.newLocation(
                            p.place.location.latitude,
                            p.place.location.longitude,
                            p.place.name))
        }
        pageListItems!!.add(startPositionDefault, PageListItem(pageIndex, pageInfoItem))

        // add item.
        var insertPosition = startPositionDefault + 1
        if (p.items != null) {
            for (j in 0 until p.items.size) {
                val item = p.items[j]
                // Items with a null type or a type other than text or image add no row. A text
                // item with null text becomes an empty TextItem.
                if (item.type != null) {
                    var listItem: Item? = null
                    if (item.type == "text") {
                        listItem = if (item.text != null) {
                            TextItem(item.text)
                        } else {
                            TextItem("")
                        }
                    } else if (item.type == "image") {
                        val imageItems = ArrayList<ImageItem.SubItem>()
                        // An image item is built only when sub_items is non-null. Sub-items
                        // without a local source are dropped, so the item can end up with zero
                        // images.
                        if (item.sub_items != null) {
                            for (subItem in item.sub_items) {
                                if (subItem.local_image != null &&
                                        subItem.local_image.source != null) {
                                    val subImageItem =
                                            ImageItem.SubItem(Uri.parse(subItem.local_image.source))
                                    if (subItem.place != null && subItem.place.location != null) {
                                        subImageItem.location = Location.newLocation(
                                                subItem.place.location.latitude,
                                                subItem.place.location.longitude,
                                                subItem.place.name)
                                    }
                                    imageItems.add(subImageItem)
                                }
                            }
                            listItem = ImageItem(imageItems)
                        }
                    }
                    if (listItem != null) {
                        // The server item id is copied onto the row so onItemClick can read it
                        // back from firstItem. j stays the index in p.items even when earlier
                        // items were skipped.
                        listItem.id = item.id
                        pageListItems!!.add(insertPosition, PageListItem(pageIndex, j, listItem))
                        insertPosition++
                    }
                }
            }
        }
    }

    /**
     * Opens LocationAct in view mode for the given location; the location may be null.
     */
    override fun requestLocationAct(location: Location?) {
        Log.i(LOG_I, "geo location is returned")
        val intent = Intent(this, LocationAct::class.java)
        intent.putExtra("action", "view")
        intent.putExtra("location", location)
        startActivityForResult(intent, VIEW_LOCATION_REQUEST)
    }

    /**
     * The calendar control on a row opens the same date chooser as the menu item.
     */
    override fun onCalendarViewClick() {
        showDateList()
    }

    /**
     * callback to love/unlove a diary.
     */
    private fun onLoveViewClick() {
        // The toggle direction comes from the cache, not from the server status. The request is
        // sent first, and then the header color and the cache are updated right away.
        if (!journalActionCache!!.getLoveDiary(diaryJson!!.id)) {
            loveDiary()

            coverLoveView!!.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            coverLoveText!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))

            journalActionCache!!.loveDiary(diaryJson!!.id)
        } else {
            unLoveDiary()

            // Unloving applies a white color filter instead of clearing it, unlike the rollback in
            // onComplete, which sets the filter to null.
            coverLoveView!!.setColorFilter(Color.WHITE)
            coverLoveText!!.setTextColor(Color.WHITE)

            journalActionCache!!.unLoveDiary(diaryJson!!.id)
        }
    }

    /**
     * The LoveStatusItem is built from the count after it is adjusted. Example: with love_count
     * 5, loving leaves the count at 6 and builds LoveStatusItem(1, 6).
     */
    override fun onLoveViewClick(love: Boolean) {
        if (love) {
            mobileDiaryJson!!.love_count += 1
            coverItem!!.loveStatus = LoveStatusItem(LoveStatusItem.STATUS_LOVED, mobileDiaryJson!!.love_count)
            mobileDiaryLoveStatusJson?.love_status = 1
            loveDiary()
        } else {
            mobileDiaryJson!!.love_count -= 1
            coverItem!!.loveStatus = LoveStatusItem(LoveStatusItem.STATUS_TO_LOVE, mobileDiaryJson!!.love_count)
            mobileDiaryLoveStatusJson?.love_status = 0
            unLoveDiary()
        }

        loveUsers?.apply {
            if (this.size > 0) {
                coverItem!!.setLoveUsersClickable(true)
            }
        }
        pageListItems!![0] = coverItem!!
        diaryAdapter!!.notifyItemChanged(0)
    }

    /**
     * The return inside forEach is a non-local return from unLoveDiary. It ends the walk at the
     * first match, so the list is not iterated further after remove.
     */
    private fun unLoveDiary() {
        val request = ServerRequest(this, UNLOVE_DIARY_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/m/user/${UserProfile.getInstance(this).id}/diary/${diaryJson!!.id}/unlove"

        val b = Bundle()
        b.putString("diaryId", diaryJson!!.id)
        request.setDataBundle(b)
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)

        loveUsers?.forEach {
            if (it.id == UserProfile.getInstance(this).id) {
                loveUsers!!.remove(it)
                return
            }
        }
    }

    /**
     * Creates the list if none exists and puts the current user first, so the love-user sheet
     * lists them at the top.
     */
    private fun loveDiary() {
        val request = ServerRequest(this, LOVE_DIARY_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/m/user/${UserProfile.getInstance(this).id}/diary/${diaryJson!!.id}/love"

        val b = Bundle()
        b.putString("diaryId", diaryJson!!.id)
        request.setDataBundle(b)
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)

        if (loveUsers == null) {
            loveUsers = ArrayList()
        }
        loveUsers!!.add(0, createCurrentUser())
    }

    /**
     * this is on the cover section.
     */
    private fun onFollowViewClick() {
        if (!journalActionCache!!.getFollowDiary(diaryJson!!.id)) {
            followJournal()
        } else {
            unSubscribeJournal()

            coverFollowText!!.setTextColor(Color.WHITE)
            coverFollowView!!.setColorFilter(Color.WHITE)

            journalActionCache!!.unfollowDiary(diaryJson!!.id)
        }
    }

    /**
     * Shared by the header button and the invite flow in showJournal; it colors the header and
     * records the follow in the cache right after sending.
     */
    private fun followJournal() {
        subscribeJournal()

        coverFollowView!!.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
        coverFollowText!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))

        journalActionCache!!.followDiary(diaryJson!!.id)
    }

    /**
     * callback from the cover item in the page list.
     */
    override fun onFollowViewClick(follow: Boolean) {
        Log.wtf(LOG_I, "follow diary $follow")
        if (follow) {
            coverItem!!.followStatus = FollowStatusItem(FollowStatusItem.STATUS_FOLLOWED)
            subscribeJournal()
        } else {
            coverItem!!.followStatus = FollowStatusItem(FollowStatusItem.STATUS_TO_FOLLOW)
            unSubscribeJournal()
        }
        pageListItems!![0] = coverItem!!
        diaryAdapter!!.notifyItemChanged(0)
    }

    /**
     * Opens the image viewer at the tapped image among the given paths.
     */
    override fun onItemClick(position: Int, paths: Array<String>) {
        val intent = Intent(this, ImageViewer::class.java)
        intent.putExtra(ImageViewer.IMAGE_PATHS, paths)
        intent.putExtra("imagePosition", position)
        startActivity(intent)
    }

    /**
     * Position 0 is the cover and opens nothing. Other positions are cast to PageListItem, and
     * pageIndex maps back to pages to get the page id. The menu receives the ids, the item's
     * cached love state, and either its text or its image sub-items.
     */
    override fun onItemClick(position: Int) {
        Log.i(LOG_I, "item onClick")

        if (position == 0) {
            Log.i(LOG_I, "this is cover click")
            return
        }

        // p becomes the fragment arguments, and b is nested inside it under DATA with the same
        // pageId and itemId keys that onLoveClick and onPostCommentClick read.
        val p = Bundle()
        val pageId =
                pages!![(pageListItems!![position] as PageListItem).pageIndex].id
        val itemId = pageListItems!![position].firstItem.id
        val b = Bundle()
        b.putString("diaryId", diaryJson!!.id)
        b.putString("pageId", pageId)
        b.putString("itemId", itemId)
        p.putBundle(ItemMenuFragment.DATA, b)

        // The love state shown in the menu comes only from JournalActionCache; an item never loved
        // on this device shows as not loved.
        val isLoved =
                journalActionCache?.getLoveItem(diaryJson!!.id, pageId, itemId) ?: false
        p.putInt(ItemMenuFragment.LOVE_STATUS, if (isLoved) 1 else 0)

        if (pageListItems!![position].firstItem is TextItem) {
            val text =
                    pageListItems!![position].firstItem.getText()
            p.putString(ItemMenuFragment.ITEM_TEXT, text)
        }
        if (pageListItems!![position].firstItem is ImageItem) {
            val paths = (pageListItems!![position].firstItem as ImageItem).subItem
            p.putParcelableArrayList(ItemMenuFragment.ITEM_IMAGE, ArrayList(paths))
        }

        val itemMenuFragment = ItemMenuFragment()
        itemMenuFragment.arguments = p
        itemMenuFragment.show(supportFragmentManager, "itemMenu")
    }

    override fun onItemLongClick(position: Int) {
    }

    /**
     * Sends the unfollow with follow=false, so a failed result makes onComplete mark the diary as
     * followed again. The messaging topic is unsubscribed locally right away, whatever the server
     * replies.
     */
    private fun unSubscribeJournal() {
        val topic = CloudMessaging.Topic.getFollowDiaryTopic(diaryJson!!.id)

        val request = ServerRequest(this, FOLLOW_DIARY_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/m/user/${UserProfile.getInstance(this).id}/diary/${diaryJson!!.id}/unfollow"

        val b = Bundle()
        b.putString("diaryId", diaryJson!!.id)
        b.putBoolean("follow", false)
        request.setDataBundle(b)
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        Log.i(LOG_I, "unsubscribed to $topic")
    }

    private fun subscribeJournal() {
        // cloud messaging.
        val topic = CloudMessaging.Topic.getFollowDiaryTopic(diaryJson!!.id)

        val request = ServerRequest(this, FOLLOW_DIARY_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/m/user/${UserProfile.getInstance(this).id}/diary/${diaryJson!!.id}/follow"
        // A journal opened through an invite follows through the private endpoint. Example:
        // .../diary/<id>/follow becomes .../diary/<id>/follow_private.
        if (inviteFollow || invited) {
            task.api += "_private"
        }

        val b = Bundle()
        b.putString("diaryId", diaryJson!!.id)
        b.putBoolean("follow", true)
        request.setDataBundle(b)
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)

        // The topic subscription is made at once and does not wait for the server request to
        // succeed.
        val fm = FirebaseMessaging.getInstance()
        fm.subscribeToTopic(topic)
        Log.i(LOG_I, "subscribed to $topic")
    }

    /**
     * Builds a DiaryJson.User for the signed-in user from the cached profile, for the love-user
     * list.
     */
    private fun createCurrentUser(): DiaryJson.User {
        val user = DiaryJson.User()
        user.id = UserProfile.getInstance(this).id
        user.name = UserProfile.getInstance(this).name
        user.picture = UserProfile.getInstance(this).profileImage
        return user
    }

    override fun onAuthorClick() {
        Log.i(LOG_I, "author on click")
        authorJson?.let {
            startTravellerAct(authorJson!!)
        }
    }

    /**
     * A null user opens nothing; otherwise the user is passed as a Parcelable under the key user.
     */
    fun startTravellerAct(user: DiaryJson.User?) {
        if (user != null) {
            val intent = Intent(this, TravellerAct::class.java)
            val b = Bundle()
            b.putParcelable("user", user)
            intent.putExtras(b)
            startActivity(intent)
        }
    }

    /**
     * The sheet gets the current loveUsers list, with the current user first when they loved the
     * journal; the !! in the log line requires the list to exist.
     */
    override fun onLoveUsersClick() {
        Log.i(LOG_I, "love user ${loveUsers!!.toString()}")
        val bottomSheet = LoveUserBottomSheet()
        val arguments = Bundle()
        arguments.putParcelableArrayList(LoveUserBottomSheet.USERS, loveUsers)
        bottomSheet.arguments = arguments
        bottomSheet.show(supportFragmentManager, "love user")
    }

    /**
     * After the map returns, the saved StrictMode policies are restored. If the map sent an
     * itemPosition, that list position is scrolled to the top; -1, the default, means none was
     * sent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VIEW_DIARY_MAP) {
            oldThreadPolicy?.let { StrictMode.setThreadPolicy(it) }
            oldVmPolicy?.let { StrictMode.setVmPolicy(it) }
            if (data != null && data.getIntExtra("itemPosition", -1) != -1) {
                linearLayoutManager.scrollToPositionWithOffset(
                        data.getIntExtra("itemPosition", -1), 0)
            } else {
                Log.wtf(LOG_I, "pageIndex is not defined")
            }
        }
    }

    /**
     * A null result shows a publish prompt instead of sharing; otherwise a share message with the
     * diary link opens in the chooser.
     */
    override fun onPostRead(result: WebDiary?, data: Bundle) {
        if (result == null) {
            Snackbar.make(toolbar!!, "Please publish first", Snackbar.LENGTH_SHORT).show()
            return
        }
        val url = ServerRequest.buildUrl(this, "diary/" + result.diaryId)

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, "I have created a diary for my trip!\n\nCheck it out at " + url)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_via)))
    }

    /**
     * With the feedback flag set, the first back press shows the feedback sheet instead of
     * leaving. A later press, or any press without the flag, increments the feedback counter and
     * finishes.
     */
    override fun onBackPressed() {
        if (UserProfile.getInstance(this).showFeedbackFlag &&
                feedbackBottomSheet == null) {
            feedbackBottomSheet = FeedbackBottomSheet()
            feedbackBottomSheet!!.show(supportFragmentManager, "feedback")
        } else {
            UserProfile.getInstance(this).incrementShowFeedbackCounter()
            finish()
        }
    }

    override fun onClose(rating: Float, comment: String) {
        if (feedbackBottomSheet != null) {
            Log.i(LOG_I, "rating $rating, comment $comment")
            // The rating is compared as text, so feedback is sent when the rating is anything but
            // 0.0 or the comment is non-empty. Example: rating 0 with an empty comment sends
            // nothing but still clears the flag and finishes.
            if (rating.toString() != "0.0" || comment != "") {
                val data = HashMap<String, String>()
                data["type"] = "view"
                data["rating"] = rating.toString()
                data["comment"] = comment

                val request = ServerRequest(this, FEEDBACK_REQUEST, this)
                val task = ServerRequest.Task()
                task.api =
                        "api/m/user/${UserProfile.getInstance(this).id}/feedback"
                task.httpMethod = "POST"
                task.data = data
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
            }

            UserProfile.getInstance(this).setShowFeedbackFlag(false)
            feedbackBottomSheet!!.dismiss()
            finish()
        }
    }

    override fun onUserClick(user: DiaryJson.User) {
        startTravellerAct(user)
    }

    /**
     * The menu bundle is required; the page and item ids come from the keys set in onItemClick.
     */
    override fun onLoveClick(itemIsLoved: Int, bundle: Bundle?) {
        sendLoveItemRequest(itemIsLoved,
                bundle!!.getString("pageId"),
                bundle.getString("itemId"))
    }

    /**
     * Posts the comment text as form data to the item's comment path. Unlike the other requests,
     * it runs with execute instead of the thread-pool executor.
     */
    override fun onPostCommentClick(comment: String, bundle: Bundle?) {
        val pageId = bundle!!.getString("pageId")
        val itemId = bundle.getString("itemId")

        val request = ServerRequest(this, COMMENT_ITEM_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/m/user/" +
                "${UserProfile.getInstance(this).id}/diary/" +
                "${diaryJson!!.id}/page/$pageId/comment/$itemId"
        task.httpMethod = "POST"

        val map = HashMap<String, String>()
        map["comment"] = comment
        task.data = map
        request.execute(task)
    }

    /**
     * The cache is updated before the request is sent, and status 1 means love while any other
     * value means unlove. Example: status 1 builds .../page/<pageId>/love/<itemId>.
     */
    private fun sendLoveItemRequest(loveStatus: Int, pageId: String?, itemId: String?) {
        val request = ServerRequest(this, LOVE_ITEM_REQUEST, this)
        val task = ServerRequest.Task()
        val subApi = "api/m/user/" +
                "${UserProfile.getInstance(this).id}/diary/" +
                "${diaryJson!!.id}/page/$pageId"
        val cache = JournalActionCache.getInstance(this)

        if (loveStatus == 1) {
            cache?.loveItem(diaryJson!!.id, pageId, itemId)
            task.api = "$subApi/love/$itemId"
        } else {
            cache?.unLoveItem(diaryJson!!.id, pageId, itemId)
            task.api = "$subApi/unlove/$itemId"
        }
        Log.i(LOG_I, "api string ${task.api}")
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
    }
}
