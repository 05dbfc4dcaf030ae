/*
 * Shows one journal opened through a link. The header is filled at once from the DiaryJson passed
 * in (or restored from saved state), then a server request fetches the full journal. Its reply
 * becomes a RecyclerView list: a cover item, each page's info row followed by its items, and a
 * trailing empty box. Every server reply returns through onComplete, which branches on a request
 * code from the companion object. The diary reply must come first, because it builds coverItem,
 * pageListItems and diaryAdapter, then starts the follow-status, love-status and author-profile
 * requests whose replies patch list position 0. Many header and list taps only show a login
 * prompt, while the adapter's love and follow toggles update the cover at once and post the
 * change.
 */
package world.trav.activity.explore.journal.view

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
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
import cc.jalralix.trav.login.LoginAct
import cc.jalralix.trav.map.DiaryMapAct
import cc.jalralix.trav.map.Location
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
import com.google.gson.Gson

import java.text.ParseException
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.HashMap

import world.trav.App
import world.trav.uicomponent.FeedbackBottomSheet
import world.trav.util.Log

/**
 * Implements the callbacks of ServerRequest, the adapter, the diary reader, swipe refresh and
 * three sheet or fragment callbacks, so every asynchronous reply and list event comes back into
 * this activity.
 */
abstract class ViewJournalDeepLinkAct : AppCompatActivity(), ServerRequest.Callback, ViewJournalAdapter.Callback, ServerDiaryReader.Callback, SwipeRefreshLayout.OnRefreshListener, FeedbackBottomSheet.Callback, LoveUserBottomSheet.Callback, ItemMenuFragment.Callback {

    /**
     * Short animation duration read once in onCreate from Util; used for the fades after the diary
     * reply.
     */
    private var animeTime: Int = 0

    /**
     * Switches the loading container and swipe-refresh content between loading, error and content;
     * showLoader runs in onCreate and showContent once a diary reply is handled.
     */
    private var uiLoader: UILoader? = null

    private var profileImage: ImageView? = null
    private var profileName: TextView? = null
    private var journalNameView: TextView? = null
    private var journalDate: TextView? = null
    private var journalDescription: TextView? = null
    private var coverFollowView: ImageView? = null
    private var coverFollowText: TextView? = null
    private var journalCover: ImageView? = null
    private var appBar: AppBarLayout? = null
    private var toolbar: Toolbar? = null
    private var fab: FloatingActionButton? = null

    /**
     * Header model at list position 0; created by buildCoverItem and later changed by the status
     * and profile replies, each of which writes it back into pageListItems[0] and notifies the
     * adapter. Null until the first diary reply is parsed.
     */
    private var coverItem: CoverItem? = null

    private var downArrow: ImageView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var progressBar: ProgressBar? = null
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var recyclerView: RecyclerView? = null
    private var linearLayoutManager: LinearLayoutManager? = null

    /**
     * Summary from the intent or saved state; it supplies the id for every API path, so most
     * methods assume it is non-null after onCreate.
     */
    private var diaryJson: DiaryJson? = null
    /**
     * Full journal parsed from the diary reply; null until then and replaced on every refresh.
     */
    private var mobileDiaryJson: MobileDiaryJson? = null
    /**
     * Set by the love-status reply; onLoveViewClick writes love_status into it with !!, so a love
     * toggle expects that reply to have arrived.
     */
    private var mobileDiaryLoveStatusJson: MobileDiaryLoveStatusJson? = null
    /**
     * Users who loved the journal, with the current user kept first when present; loveDiary and
     * unLoveDiary add or drop that entry, and a non-empty list makes the cover's lover list
     * clickable.
     */
    private var loveUsers: ArrayList<DiaryJson.User>? = null

    private var diaryAdapter: ViewJournalAdapter? = null
    /**
     * Adapter data: cover at index 0, then for each page its info row followed by its item rows,
     * then one empty box.
     */
    private var pageListItems: ArrayList<ListItem>? = null

    /**
     * Holds the last love-status request; executeDiaryFollowRequest stores its request here too,
     * so it refers to whichever was started last.
     */
    private var diaryLoveStatusRequest: ServerRequest? = null
    /**
     * Local record of followed and loved journals; tints the header icons before any server reply
     * and is rolled back when a follow or love request fails.
     */
    private var journalActionCache: JournalActionCache? = null
    /**
     * Date-picker menu item; null until onCreateOptionsMenu runs, hence the null checks in the
     * app-bar handlers. Visible only while the app bar is collapsed.
     */
    private var menuChooseDate: MenuItem? = null

    /**
     * Created on the first back press when feedback is due; being non-null both blocks a second
     * sheet and lets onClose act.
     */
    private var feedbackBottomSheet: FeedbackBottomSheet? = null
    /**
     * Read from the intent; either flag switches the diary fetch to bypass_privacy_check and the
     * follow call to the _private path.
     */
    var inviteFollow: Boolean = false
    var invited: Boolean = false

    // distinct page dates and the list position of the first page of each date
    private val dates = ArrayList<String>()
    /**
     * Both lists grow together in addPageIntoPageListItem, so index i of one matches index i of
     * the other; they are cleared before each list rebuild.
     */
    private val dateToPageIndex = ArrayList<Int>()

    /**
     * Wires views and listeners, paints the header from the summary, then starts the diary fetch;
     * everything after that is driven by its reply.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.view_journal)
        // Saved state wins over the intent, so a recreated activity keeps the diary stored by
        // onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getParcelable<Parcelable>(App.DIARY) != null) {
            diaryJson = savedInstanceState.getParcelable(App.DIARY)
            if (diaryJson != null) Log.i(App.LOG_I, "storing instance state " + diaryJson!!.toString())
        } else {
            Log.i(App.LOG_I, "getting diary from intent")
            diaryJson = intent.getParcelableExtra(App.DIARY)
        }
        inviteFollow = intent.getBooleanExtra(INVITE_FOLLOW, false)
        invited = intent.getBooleanExtra(INVITED, false)

        appBar = findViewById<AppBarLayout>(R.id.app_bar)
        toolbar = findViewById<Toolbar>(R.id.toolbar)

        // Offset is 0 when fully expanded and reaches -(appBar height - toolbar height) when fully
        // collapsed; e.g. with a 600 px bar and a 150 px toolbar, -450 means collapsed and -1 to
        // -449 count as expanding.
        appBar!!.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(layout: AppBarLayout, i: Int) {
                if (i == 0)
                    onAppbarExpanded()
                else if (i == -appBar!!.height + toolbar!!.height) {
                    Log.i(App.LOG_I, "appbar collapsed.")
                    onAppbarCollapsed()
                } else
                    onAppbarExpanding()

            }
        })

        setSupportActionBar(toolbar)
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        fab = findViewById<FloatingActionButton>(R.id.fab)
        // Hidden and transparent until the app bar collapses, when onAppbarCollapsed makes it
        // visible and fades it in.
        fab!!.visibility = View.GONE
        fab!!.alpha = 0f
        fab!!.setOnClickListener { share() }
        val params = CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT)
        // Spinner and error view are pinned to the top centre of the coordinator layout.
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        findViewById<View>(R.id.loading_spinner).layoutParams = params
        findViewById<View>(R.id.loading_error_container).layoutParams = params
        val loadingContainer = findViewById<View>(R.id.loading_container)
        recyclerView = findViewById<RecyclerView>(R.id.page_list)
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = linearLayoutManager
        collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        collapsingToolbarLayout!!.setExpandedTitleTextAppearance(R.style.scrolling_title_style)
        // Expanded title is drawn transparent and starts as a blank space, so the journal name
        // only shows through onAppbarCollapsed.
        collapsingToolbarLayout!!.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent))
        collapsingToolbarLayout!!.title = " "
        swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh!!.setOnRefreshListener(this)
        uiLoader = UILoader(this, loadingContainer, swipeRefresh!!)
        uiLoader!!.showLoader()
        animeTime = Util.getConfigShortAnimTime(this)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        downArrow = findViewById<ImageView>(R.id.downArrow)
        // Invisible until the diary reply fades it in.
        downArrow!!.alpha = 0f
        // Header first from the summary, then the request whose reply refines it in fillCover.
        assignCover()
        executeDiaryRequest()
    }

    /**
     * Fills the collapsing header from the DiaryJson summary so something shows before the server
     * reply; null fields become empty text and the follow and love icons are tinted from
     * journalActionCache. Also attaches the header's author, follow, love and share listeners.
     */
    private fun assignCover() {
        journalCover = findViewById<ImageView>(R.id.journalCover)
        if (diaryJson!!.picUri != null)
            // Glide failures are swallowed; the cover then simply stays blank.
            try {
                Glide.with(this)
                        .load(diaryJson!!.picUri)
                        .crossFade()
                        .centerCrop()
                        .into(journalCover!!)
            } catch (enx: Exception) {
            }

        journalNameView = findViewById<TextView>(R.id.journalName)

        if (diaryJson!!.name != null)
            journalNameView!!.text = diaryJson!!.name
        else
            journalNameView!!.text = ""

        journalDate = findViewById<TextView>(R.id.journalDate)

        if (diaryJson!!.createDate != null) {
            // formatDate yields an empty string for dates it cannot parse.
            val dateStr = formatDate(diaryJson!!.createDate!!)
            journalDate!!.text = dateStr
        } else
            journalDate!!.text = ""
        profileImage = findViewById<ImageView>(R.id.profile_picture)
        // Without an author picture the image is made fully transparent and gets no click
        // listener.
        if (diaryJson!!.user != null && diaryJson!!.user.picture != null) {
            try {
                Glide.with(this)
                        .load(diaryJson!!.user.picture)
                        .crossFade()
                        .centerCrop()
                        .into(profileImage!!)
            } catch (enx: Exception) {
            }

            profileImage!!.setOnClickListener { onCoverAuthorClick() }
        } else
            profileImage!!.alpha = 0f
        profileName = findViewById<TextView>(R.id.profile_name)
        if (diaryJson!!.user != null && diaryJson!!.user.name != null) {
            profileName!!.text = diaryJson!!.user.name
            profileName!!.setOnClickListener { onCoverAuthorClick() }
        } else
            profileName!!.text = ""

        journalDescription = findViewById<TextView>(R.id.journalDescription)
        if (diaryJson!!.description != null)
            journalDescription!!.text = diaryJson!!.description
        else
            journalDescription!!.text = ""
        coverFollowView = findViewById<ImageView>(R.id.diaryFollow)
        coverFollowText = findViewById<TextView>(R.id.followText)
        // Follow tint comes only from the local cache here; the follow-status reply can add the
        // tint later but never removes it.
        var subscribed = false
        journalActionCache = JournalActionCache.getInstance(this)
        if (journalActionCache != null)
            subscribed = journalActionCache!!.getFollowDiary(diaryJson!!.id)
        if (subscribed) {
            coverFollowView!!.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            coverFollowText!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        }
        coverFollowView!!.setOnClickListener { onFollowViewClick() }
        coverFollowText!!.setOnClickListener { onFollowViewClick() }

        val loveCountIcon = findViewById<ImageView>(R.id.diaryLove)
        val loveCountText = findViewById<TextView>(R.id.loveText)
        // Love state is likewise read from the cache; a failed LOVE_DIARY_REQUEST clears this tint
        // again.
        val lovedDiary = journalActionCache!!.getLoveDiary(diaryJson!!.id)
        if (lovedDiary) {
            loveCountIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            loveCountText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        }
        loveCountIcon.setOnClickListener { onLoveViewClick() }
        loveCountText.setOnClickListener { onLoveViewClick() }
        val shareIcon = findViewById<ImageView>(R.id.diaryShare)
        val shareText = findViewById<TextView>(R.id.shareText)
        shareIcon.setOnClickListener { share() }
        shareText.setOnClickListener { share() }
        val viewsText = findViewById<TextView>(R.id.viewsText)
        // A view count of 0 leaves the label empty rather than showing a zero.
        if (diaryJson!!.view_count != 0) {
            val number = Util.getPrettyNumber(diaryJson!!.view_count)
            viewsText.text = number + " " + getString(R.string.views)
        } else
            viewsText.text = ""
    }

    /**
     * Opens the traveller screen for the summary's author; the profile reply later replaces these
     * listeners with onAuthorClick.
     */
    private fun onCoverAuthorClick() {
        if (diaryJson!!.user != null) startTravellerAct(diaryJson!!.user)
    }

    /**
     * Any intermediate offset hides the date menu item and clears the toolbar title.
     */
    private fun onAppbarExpanding() {
        if (menuChooseDate != null) menuChooseDate!!.isVisible = false
        collapsingToolbarLayout!!.title = ""
    }

    /**
     * Fully collapsed: shows the date menu and the journal name in the toolbar and fades the share
     * button in.
     */
    private fun onAppbarCollapsed() {
        if (menuChooseDate != null) menuChooseDate!!.isVisible = true
        if (diaryJson != null && collapsingToolbarLayout != null)
            collapsingToolbarLayout!!.title = diaryJson!!.name

        if (fab != null) {
            fab!!.visibility = View.VISIBLE
            fab!!.animate().alpha(1f).duration = Util.getConfigShortAnimTime(this).toLong()
        }
    }

    /**
     * Fading to alpha 0 leaves the button VISIBLE; only its opacity changes.
     */
    private fun onAppbarExpanded() {
        if (fab != null) {
            fab!!.animate().alpha(0f).duration = Util.getConfigShortAnimTime(this).toLong()
        }
    }

    /**
     * Asks for the current user's love status of this journal; the reply is handled under
     * DIARY_LOVE_STATUS_REQUEST in onComplete.
     */
    private fun executeDiaryLoveRequest() {
        diaryLoveStatusRequest = ServerRequest(this, DIARY_LOVE_STATUS_REQUEST, this)
        val task = ServerRequest.Task()

        task.api = "api/m/user/" + UserProfile.getInstance(this).id +
                "/diary/" + diaryJson!!.id + "/love_status"
        diaryLoveStatusRequest!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
    }

    /**
     * Fetches the full journal; called from onCreate, the load-error retry and onRefresh.
     */
    private fun executeDiaryRequest() {

        val diaryRequest = ServerRequest(this, DIARY_REQUEST, this)
        val task = ServerRequest.Task()
        if (inviteFollow || invited)
            task.api = "api/diary/" + diaryJson!!.id + "/bypass_privacy_check"
        else
            task.api = "api/diary/" + diaryJson!!.id

        diaryRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
    }

    /**
     * Only the summary is saved; the full journal is fetched again after recreation.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        if (diaryJson != null) {
            Log.i(App.LOG_I, "saving instance state " + diaryJson!!.toString())
            savedInstanceState.putParcelable(App.DIARY, diaryJson)
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.diaryact_menu, menu)
        // Kept so the app-bar listener can toggle its visibility.
        menuChooseDate = menu.findItem(R.id.action_choose_date)

        return true
    }

    /**
     * Map and date items fall through to the home check and so return super's result; only home
     * returns true directly.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_show_diary_map) {
            val diaryMapAct = Intent(this@ViewJournalDeepLinkAct, DiaryMapAct::class.java)
            // The full journal goes to the map under mobileDiary; the map replies through
            // onActivityResult with an itemPosition to scroll to.
            diaryMapAct.putExtra("mobileDiary", mobileDiaryJson)
            startActivityForResult(diaryMapAct, VIEW_DIARY_MAP)
        }
        if (id == R.id.action_choose_date) {
            showDateList()
        }
        return if (id == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Lists the distinct page dates; picking entry which scrolls the first page of that date,
     * dateToPageIndex[which], to the top with zero offset.
     */
    private fun showDateList() {
        val items = dates.toTypedArray()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.choose_date)
                .setItems(items) { _, which ->
                    linearLayoutManager!!.scrollToPositionWithOffset(dateToPageIndex[which], 0)
                }
        builder.create().show()
    }

    /**
     * Shares the journal's web link as plain text through the system chooser; used by the fab and
     * the header share controls.
     */
    private fun share() {
        val url = ServerRequest.buildUrl(this, "diary/" + diaryJson!!.id)
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, url)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.share_via)))

    }

    /**
     * Single entry point for every ServerRequest reply; the request code picks the branch. success
     * is unboxed with !!, and reply bodies are read from the returnString key.
     */
    override fun onComplete(requestCode: Int, success: Boolean?, data: Bundle) {
        if (requestCode == DIARY_REQUEST) {
            if (!success!!) {
                Log.i(App.LOG_I, "Unable to retrieve diary")
                // On failure the loader shows an error whose tap retries the diary fetch.
                uiLoader!!.showLoadError("Unable to retrieve diary", View.OnClickListener {
                    executeDiaryRequest()
                })

                return
            }
            val resultString = data.getString("returnString")
            if (resultString == null) {
                Snackbar.make(toolbar!!, "Unable to retrieve diary", Snackbar.LENGTH_LONG)
                        .show()

                return
            }
            // An empty JSON array means the diary is unavailable; content is shown without
            // building a list, and an indefinite message explains it.
            if (resultString == "[]") {
                Snackbar.make(toolbar!!,
                        "diary is either not exist, has been removed or no longer public visible",
                        Snackbar.LENGTH_INDEFINITE).show()
                uiLoader!!.showContent()
                return
            }
            try {
                mobileDiaryJson = Gson().fromJson(resultString, MobileDiaryJson::class.java)
            } catch (e: Exception) {
                // A parse failure returns before fillCover, so the header keeps the summary values
                // and no list is built.
                Snackbar.make(toolbar!!, "Unable to parse diary", Snackbar.LENGTH_LONG).show()
                return
            }

            Log.i(App.LOG_I, resultString)
            downArrow!!.animate().alpha(1f).duration = animeTime.toLong()
            progressBar!!.animate().alpha(0f).duration = animeTime.toLong()
            // Ends a pull-to-refresh if one started this fetch.
            swipeRefresh!!.isRefreshing = false
            uiLoader!!.showContent()
            fillCover()
            // loveUsers is rebuilt before buildCoverItem, which reads it to decide whether the
            // lover list is clickable.
            if (mobileDiaryJson!!.love_users != null)
                loveUsers = ArrayList(Arrays.asList(*mobileDiaryJson!!.love_users))
            else
                loveUsers = ArrayList()
            // the current user, if among the lovers, is moved to the front
            var hasLoved = false
            // Removing inside the for-each is followed at once by break, so the iterator never
            // advances over the changed list; the server's entry is then replaced by one built
            // from the local profile.
            for (loveUser in loveUsers!!) {
                if (loveUser.id == UserProfile.getInstance(this).id) {
                    loveUsers!!.remove(loveUser)
                    hasLoved = true
                    break
                }
            }
            if (hasLoved) loveUsers!!.add(0, createCurrentUser())
            val tempPages = ArrayList(Arrays.asList(*mobileDiaryJson!!.pages))
            pageListItems = ArrayList()
            // The list is rebuilt from scratch on each reply, including refreshes, so the date
            // index lists start empty.
            dates.clear()
            dateToPageIndex.clear()
            val coverItem = buildCoverItem()
            pageListItems!!.add(coverItem)
            for (pageIndex in tempPages.indices) {
                val page = tempPages[pageIndex]
                // Pages with id dummy are skipped, but pageIndex keeps counting them, so
                // PageListItem indices still match positions in mobileDiaryJson.pages.
                if (page!!.id == "dummy")
                    continue
                // Passing the current size appends the page after everything added so far; e.g.
                // with the cover and one page of three items in the list, the next page starts at
                // position 5.
                addPageIntoPageListItem(pageIndex, page, pageListItems!!.size)
            }
            // Trailing empty box after the last page.
            pageListItems!!.add(PageListItem.emptyBox())
            diaryAdapter = ViewJournalAdapter(this, pageListItems!!)
            recyclerView!!.adapter = diaryAdapter

            // These start only after coverItem and the adapter exist, since their replies write
            // into position 0.
            executeDiaryFollowRequest()
            executeDiaryLoveRequest()
            executeDiaryUserProfileRequest()

        }
        if (requestCode == DIARY_LOVE_STATUS_REQUEST) {
            if (!success!!) {
                Snackbar.make(toolbar!!, "Unable to retrieve love status", Snackbar.LENGTH_LONG).show()
                return
            }
            val resultString = data.getString("returnString") ?: run {
                Snackbar.make(toolbar!!, "Unable to retrieve love status", Snackbar.LENGTH_LONG).show()
                return
            }
            Log.i(App.LOG_I, resultString)
            mobileDiaryLoveStatusJson = Gson().fromJson(resultString, MobileDiaryLoveStatusJson::class.java)
            // A love-status reply that arrives while coverItem is still null is dropped.
            if (coverItem == null) return
            // love_status 1 means loved; any other value shows the to-love state, both with the
            // journal's love_count.
            if (mobileDiaryLoveStatusJson!!.love_status == 1)
                coverItem!!.loveStatus = LoveStatusItem(LoveStatusItem.STATUS_LOVED, mobileDiaryJson!!.love_count)
            else {
                coverItem!!.loveStatus = LoveStatusItem(LoveStatusItem.STATUS_TO_LOVE, mobileDiaryJson!!.love_count)
            }
            if (loveUsers != null && loveUsers!!.size > 0) coverItem!!.setLoveUsersClickable(true)
            pageListItems!![0] = coverItem!!
            diaryAdapter!!.notifyItemChanged(0)
        }
        if (requestCode == DIARY_FOLLOW_STATUS_REQUEST) {
            if (!success!!) {
                Snackbar.make(toolbar!!, "Unable to retrieve follow status", Snackbar.LENGTH_LONG).show()
                return
            }
            val resultString = data.getString("returnString") ?: run {
                Snackbar.make(toolbar!!, "Unable to retrieve follow status", Snackbar.LENGTH_LONG).show()
                return
            }
            Log.i(App.LOG_I, "follow status $resultString")
            val mobileDiaryFollowStatusJson: MobileDiaryFollowStatusJson
            try {
                mobileDiaryFollowStatusJson = Gson().fromJson(resultString, MobileDiaryFollowStatusJson::class.java)
            } catch (e: Exception) {
                Snackbar.make(toolbar!!, "Unable to parse follow status", Snackbar.LENGTH_LONG).show()
                return
            }

            // follow_status 1 means followed; any other value shows the to-follow state on the
            // cover item.
            if (mobileDiaryFollowStatusJson.follow_status == 1) {
                coverItem!!.followStatus = FollowStatusItem(FollowStatusItem.STATUS_FOLLOWED)
            } else {
                coverItem!!.followStatus = FollowStatusItem(FollowStatusItem.STATUS_TO_FOLLOW)
            }
            pageListItems!![0] = coverItem!!
            diaryAdapter!!.notifyItemChanged(0)
            // Only a followed status tints the header; an unfollowed reply leaves an existing tint
            // in place.
            if (mobileDiaryFollowStatusJson.follow_status == 1) {
                coverFollowView!!.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
                coverFollowText!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
            }
        }
        // Fills the author on both the cover item and the collapsing header; the cover gets an
        // empty image when the profile has no picture.
        if (requestCode == DIARY_USERPROFILE_REQUEST) {
            val resultString = data.getString("returnString") ?: run {
                Snackbar.make(toolbar!!, "Unable to retrieve user profile", Snackbar.LENGTH_LONG).show()
                return
            }
            Log.i(App.LOG_I, resultString)
            val user = Gson().fromJson(resultString, DiaryJson.User::class.java)
            coverItem!!.profileImage = ImageItem(if (user.picture != null) arrayOf(Uri.parse(user.picture)) else emptyArray<Uri>())
            coverItem!!.profileName = TextItem(user.name)
            if (loveUsers != null && loveUsers!!.size > 0) coverItem!!.setLoveUsersClickable(true)
            pageListItems!![0] = coverItem!!
            diaryAdapter!!.notifyItemChanged(0)
            // Any exception here skips the fade-in and the listener swap, but the name is still
            // set below.
            try {
                Glide.with(this)
                        .load(Uri.parse(user.picture))
                        .crossFade()
                        .centerCrop()
                        .into(profileImage!!)
                profileImage!!.animate().alpha(1f).duration = this.animeTime.toLong()
                // From here on author taps show the login prompt instead of opening the traveller
                // screen.
                profileImage!!.setOnClickListener { onAuthorClick() }
                profileName!!.setOnClickListener { onAuthorClick() }
            } catch (ex: Exception) {
            }

            profileName!!.text = user.name
        }
        // Feedback replies are only logged.
        if (requestCode == FEEDBACK_REQUEST) {
            if (!success!!) {
                Log.wtf(App.LOG_I, "unable to send feedback")
                return
            }
            val resultString = data.getString("returnString") ?: run {
                Log.wtf(App.LOG_I, "return string is empty")
                return
            }
            Log.i(App.LOG_I, "feedback return string: $resultString")
        }
        // Rolls back the follow UI when the request fails; the bundle's follow flag, default true,
        // says which call failed. A failed follow leaves the cache and clears the tint; a failed
        // unfollow restores the accent tint.
        if (requestCode == FOLLOW_DIARY_REQUEST) {
            if (!success!!) {
                val diaryId = data.getString("diaryId")
                if (diaryId != null) {
                    if (data.getBoolean("follow", true)) {
                        if (journalActionCache != null) journalActionCache!!.unfollowDiary(diaryId)
                        coverFollowView!!.colorFilter = null
                        coverFollowText!!.setTextColor(Color.WHITE)
                    } else {
                        coverFollowView!!.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
                        coverFollowText!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                    }
                }
            }
        }
        // A failed love is undone in the cache and the header icon loses its tint.
        // UNLOVE_DIARY_REQUEST, LOVE_ITEM_REQUEST and COMMENT_ITEM_REQUEST replies match no branch
        // and are ignored.
        if (requestCode == LOVE_DIARY_REQUEST) {
            if (!success!!) {
                val diaryId = data.getString("diaryId")
                if (diaryId != null) {
                    if (journalActionCache != null) journalActionCache!!.unLoveDiary(diaryId)
                    findViewById<ImageView>(R.id.diaryLove).colorFilter = null
                    findViewById<TextView>(R.id.loveText).setTextColor(Color.WHITE)
                }
            }
        }
    }

    /**
     * Overwrites the header with the server's journal: cover picture from cover.local_source, name
     * and description only when non-null, and the creation date always, blank if it cannot be
     * parsed.
     */
    private fun fillCover() {
        if (mobileDiaryJson!!.cover.local_source != null) {
            try {
                Glide.with(this)
                        .load(mobileDiaryJson!!.cover.local_source)
                        .centerCrop()
                        .crossFade()
                        .into(journalCover!!)
            } catch (enx: Exception) {
            }

        }
        journalCover!!.animate().alpha(1f).duration = Util.getConfigShortAnimTime(this).toLong()

        if (mobileDiaryJson!!.name != null)
            journalNameView!!.text = mobileDiaryJson!!.name
        val dateStr = formatDate(mobileDiaryJson!!.created_at)

        journalDate!!.text = dateStr
        if (mobileDiaryJson!!.about != null)
            journalDescription!!.text = mobileDiaryJson!!.about
    }

    /**
     * Same pattern as the love-status request but for follow_status, and it reuses the
     * diaryLoveStatusRequest field.
     */
    private fun executeDiaryFollowRequest() {
        diaryLoveStatusRequest = ServerRequest(this, DIARY_FOLLOW_STATUS_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/m/user/" + UserProfile.getInstance(this).id +
                "/diary/" + diaryJson!!.id + "/follow_status"
        diaryLoveStatusRequest!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
    }

    /**
     * Turns a server date string into the display form via Util; a ParseException or a null parse
     * result gives an empty string, while other exceptions propagate.
     */
    private fun formatDate(date: String): String {
        var date: String? = date
        var parsedDate: Date?
        try {
            parsedDate = Util.MobileDiaryJson.getStandardDate(date)
        } catch (e: ParseException) {
            parsedDate = null
        }

        if (parsedDate == null) date = ""
        else date = Util.getPrettyDate(parsedDate)
        return date
    }

    /**
     * Builds the list header from the parsed journal with placeholder author fields and unknown
     * love and follow states, which the status and profile replies replace later. Also stores the
     * result in coverItem.
     */
    private fun buildCoverItem(): ListItem {
        coverItem = CoverItem()
        coverItem!!.coverPicture = ImageItem(if (mobileDiaryJson!!.cover.local_source != null) arrayOf(Uri.parse(mobileDiaryJson!!.cover.local_source)) else emptyArray<Uri>())
        coverItem!!.diaryName = TextItem(mobileDiaryJson!!.name)
        coverItem!!.profileImage = ImageItem(emptyArray<Uri>())
        coverItem!!.profileName = TextItem("")
        val date = formatDate(mobileDiaryJson!!.created_at)
        coverItem!!.diaryDate = TextItem(date)
        coverItem!!.diaryDescription = TextItem(mobileDiaryJson!!.about)
        coverItem!!.loveStatus = LoveStatusItem(LoveStatusItem.STATUS_UNKNOWN, mobileDiaryJson!!.love_count)
        coverItem!!.followStatus = FollowStatusItem(FollowStatusItem.STATUS_UNKNOWN)
        if (loveUsers != null && loveUsers!!.size > 0) coverItem!!.setLoveUsersClickable(true)
        return coverItem!!
    }

    /**
     * Inserts one page at startPositionDefault: an info row with its date and optional place, then
     * one row per supported item, each at the next position. Records the first list position of
     * each new date string for the date picker.
     */
    private fun addPageIntoPageListItem(pageIndex: Int, p: MobileDiaryJson.Page, startPositionDefault: Int) {

        var date = ""
        if (p.created_time != null && p.created_time.date != null)
            date = formatDate(p.created_time.date!!)
        var dateText = ""
        dateText = date
        val pageInfoItem = PageInfoItem(dateText)
        // Dates are compared as formatted strings, so pages without a parsable date share the
        // empty-string entry; e.g. pages with the same display date at positions 1 and 5 give one
        // entry pointing at 1.
        if (!dates.contains(dateText)) {
            dates.add(dateText)
            dateToPageIndex.add(startPositionDefault)
        }
        if (p.place != null && p.place.location != null)
            pageInfoItem.setLocation(Location.newLocation(p.place.location.latitude,
                    p.place.location.longitude, p.place.name))
        var startPosition = startPositionDefault
        pageListItems!!.add(startPosition, PageListItem(pageIndex, pageInfoItem))
        startPosition++
        if (p.items == null) return
        for (itemIndex in p.items.indices) {
            val jsonItem = p.items[itemIndex]
            var item: Item? = null
            // Items without a type, and types other than text or image, produce no row.
            if (jsonItem.type == null) {
                continue
            }
            if (jsonItem.type == "text") {
                // A text item with null text becomes an empty text row.
                if (jsonItem.text != null) item = TextItem(jsonItem.text!!)
                else
                    item = TextItem("")
            } else if (jsonItem.type == "image") {

                val imageItemList = ArrayList<ImageItem.SubItem>()
                // When sub_items is null, item stays null and the image item gets no row.
                if (jsonItem.sub_items != null) {
                    for (subItem in jsonItem.sub_items) {
                        // Sub-items without an image source are dropped; the image row is still
                        // added even if none remain.
                        if (subItem.local_image == null || subItem.local_image.source == null) continue
                        val subImageItem = ImageItem.SubItem(Uri.parse(subItem.local_image.source))
                        if (subItem.place != null && subItem.place.location != null)
                            subImageItem.location = Location.newLocation(subItem.place.location.latitude,
                                    subItem.place.location.longitude, subItem.place.name)
                        imageItemList.add(subImageItem)
                    }
                    item = ImageItem(imageItemList)
                }

            }
            if (item != null) {
                // Each row keeps the server item id plus both the page and item index; itemIndex
                // also counts items that were skipped.
                item.id = jsonItem.id
                pageListItems!!.add(startPosition, PageListItem(pageIndex, itemIndex, item))
                startPosition++
            }
        }
    }

    /**
     * Loads the journal author's profile by the user_id from the diary reply, so mobileDiaryJson
     * must be set; the reply is handled under DIARY_USERPROFILE_REQUEST.
     */
    private fun executeDiaryUserProfileRequest() {
        val userProfileRequest = ServerRequest(this, DIARY_USERPROFILE_REQUEST, this)
        userProfileRequest.dataBundle = Bundle()
        val task = ServerRequest.Task()
        task.api = "api/m/user/" + mobileDiaryJson!!.user_id
        task.httpMethod = "GET"
        userProfileRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
    }

    /**
     * Shows an indefinite prompt whose action opens the login screen with route journal, this
     * diary and the invite-follow flag set to true, then finishes this activity.
     */
    private fun showLogin() {
        Log.i(App.LOG_I, "show login")
        Snackbar.make(toolbar!!, "Please login to continue", Snackbar.LENGTH_INDEFINITE).setAction(R.string.login) {
            val loginAct = Intent(this@ViewJournalDeepLinkAct, LoginAct::class.java)
            loginAct.putExtra("route_activity", "journal")
            loginAct.putExtra(App.DIARY, diaryJson)
            loginAct.putExtra(ViewJournalAct.INVITE_FOLLOW, true)
            startActivity(loginAct)
            finish()
        }.show()
    }

    /**
     * A list request to open a location only prompts for login.
     */
    override fun requestLocationAct(l: Location?) {
        showLogin()
    }

    /**
     * Calendar taps in the list open the same date picker as the menu item.
     */
    override fun onCalendarViewClick() {
        showDateList()
    }

    /**
     * Header love tap; separate from the adapter's onLoveViewClick(Boolean) below.
     */
    private fun onLoveViewClick() {
        showLogin()
    }

    /**
     * Adapter love toggle: changes count and status on the cover at once, then sends the request;
     * true loves and adds the current user to loveUsers, false unloves and removes them. E.g.
     * love_count 4 becomes 5 and shows STATUS_LOVED.
     */
    override fun onLoveViewClick(b: Boolean) {
        if (b) {
            mobileDiaryJson!!.love_count++
            coverItem!!.loveStatus = LoveStatusItem(LoveStatusItem.STATUS_LOVED,
                    mobileDiaryJson!!.love_count)
            mobileDiaryLoveStatusJson!!.love_status = 1
            loveDiary()
        } else {
            mobileDiaryJson!!.love_count--
            coverItem!!.loveStatus = LoveStatusItem(LoveStatusItem.STATUS_TO_LOVE,
                    mobileDiaryJson!!.love_count)
            mobileDiaryLoveStatusJson!!.love_status = 0
            unLoveDiary()
        }
        if (loveUsers != null && loveUsers!!.size > 0) coverItem!!.setLoveUsersClickable(true)
        pageListItems!![0] = coverItem!!
        diaryAdapter!!.notifyItemChanged(0)
    }

    /**
     * Sends the unlove call with the diary id in the bundle, then drops the current user from
     * loveUsers; remove followed by break keeps the loop off the changed list.
     */
    private fun unLoveDiary() {
        val requestUnLove = ServerRequest(this, UNLOVE_DIARY_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/m/user/" + UserProfile.getInstance(this).id +
                "/diary/" + diaryJson!!.id + "/unlove"
        val bundle = Bundle()
        bundle.putString("diaryId", diaryJson!!.id)
        requestUnLove.dataBundle = bundle
        requestUnLove.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        if (loveUsers == null) return
        for (loveUser in loveUsers!!) {
            if (loveUser.id == UserProfile.getInstance(this).id) {
                loveUsers!!.remove(loveUser)
                break
            }
        }
    }

    /**
     * Sends the love call and prepends the current user to loveUsers; the diary id in the bundle
     * lets a failed reply roll back the cache.
     */
    private fun loveDiary() {
        val requestLove = ServerRequest(this, LOVE_DIARY_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/m/user/" + UserProfile.getInstance(this).id +
                "/diary/" + diaryJson!!.id + "/love"
        val bundle = Bundle()
        bundle.putString("diaryId", diaryJson!!.id)
        requestLove.dataBundle = bundle
        requestLove.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        if (loveUsers == null) loveUsers = ArrayList()
        loveUsers!!.add(0, createCurrentUser())
    }


    /**
     * Header follow tap; separate from the adapter's onFollowViewClick(Boolean) below.
     */
    private fun onFollowViewClick() {
        showLogin()
    }


    /**
     * Adapter follow toggle: sets the cover's follow state right away, then sends the follow or
     * unfollow call and changes the push topic subscription.
     */
    override fun onFollowViewClick(b: Boolean) {
        Log.wtf(App.LOG_I, "follow diary $b")
        if (b) {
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
     * List item taps prompt for login; long taps do nothing.
     */
    override fun onItemClick(position: Int) {
        showLogin()
    }

    override fun onItemLongClick(position: Int) {

    }

    /**
     * Posts the unfollow and leaves the diary's messaging topic without waiting for the reply;
     * follow=false makes a failure re-tint the header in onComplete.
     */
    private fun unSubscribeJournal() {
        val topic = CloudMessaging.Topic.getFollowDiaryTopic(diaryJson!!.id)
        val request = ServerRequest(this, FOLLOW_DIARY_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/m/user/" + UserProfile.getInstance(this).id +
                "/diary/" + diaryJson!!.id + "/unfollow"
        val bundle = Bundle()
        bundle.putString("diaryId", diaryJson!!.id)
        bundle.putBoolean("follow", false)
        request.dataBundle = bundle
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        Log.i(App.LOG_I, "unsubscribed to $topic")
    }


    /**
     * Posts the follow and joins the diary's messaging topic at once; follow=true makes a failure
     * undo the cache entry and the tint.
     */
    private fun subscribeJournal() {
        val topic = CloudMessaging.Topic.getFollowDiaryTopic(diaryJson!!.id)
        val request = ServerRequest(this, FOLLOW_DIARY_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = "api/m/user/" + UserProfile.getInstance(this).id +
                "/diary/" + diaryJson!!.id + "/follow"
        // invited viewers follow through the private endpoint
        if (inviteFollow || invited)
            task.api = task.api + "_private"
        val bundle = Bundle()
        bundle.putString("diaryId", diaryJson!!.id)
        bundle.putBoolean("follow", true)
        request.dataBundle = bundle
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
        Log.i(App.LOG_I, "subscribed to $topic")
    }

    /**
     * Builds a lover entry from the locally stored profile's id, name and profile image.
     */
    private fun createCurrentUser(): DiaryJson.User {
        val user = DiaryJson.User()
        user.id = UserProfile.getInstance(this).id
        user.name = UserProfile.getInstance(this).name
        user.picture = UserProfile.getInstance(this).profileImage
        return user
    }

    /**
     * Set as the author listener once the profile reply arrives.
     */
    override fun onAuthorClick() {
        showLogin()
    }

    /**
     * Opens the traveller screen with the user parcelled under the key user; a null user does
     * nothing.
     */
    fun startTravellerAct(user: DiaryJson.User?) {
        if (user == null) return
        val intent = Intent(this, TravellerAct::class.java)
        val bundle = Bundle()
        bundle.putParcelable("user", user)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Tapping the lovers list also prompts for login, whereas onUserClick below opens a traveller
     * directly.
     */
    override fun onLoveUsersClick() {
        showLogin()
    }

    /**
     * Only the map result is handled: it scrolls the returned itemPosition to the top; a missing
     * intent or position -1 is logged and ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VIEW_DIARY_MAP) {
            if (data == null || data.getIntExtra("itemPosition", -1) == -1) {
                Log.wtf(App.LOG_I, "pageIndex is not defined")
                return
            }
            linearLayoutManager!!.scrollToPositionWithOffset(data.getIntExtra("itemPosition", -1), 0)
        }
    }

    /**
     * Reader callback: a null result shows a short message, otherwise the diary link is shared
     * with a fixed invitation text.
     */
    override fun onPostRead(result: WebDiary?, data: Bundle) {
        if (result == null) {
            Snackbar.make(toolbar!!, "Please publish first", Snackbar.LENGTH_SHORT).show()
            return
        }
        val url = ServerRequest.buildUrl(this, "diary/" + result.diaryId)
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, "I have created a diary for my trip!\n\nCheck it out at $url")
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.share_via)))
    }

    /**
     * Refetches the journal and the love status; the diary reply rebuilds the list and starts the
     * follow, love and profile requests again.
     */
    override fun onRefresh() {
        executeDiaryRequest()
        executeDiaryLoveRequest()
    }

    /**
     * The first back press while the profile's feedback flag is set shows the feedback sheet
     * instead of leaving; a later press, with the sheet already created, finishes the activity.
     */
    override fun onBackPressed() {
        if (UserProfile.getInstance(this).showFeedbackFlag && feedbackBottomSheet == null) {
            feedbackBottomSheet = FeedbackBottomSheet()
            feedbackBottomSheet!!.show(supportFragmentManager, "feedback")
        } else
            finish()
    }

    /**
     * Sends feedback only if something was given: a rating other than 0.0 or a non-empty comment.
     * Clears the profile flag whatever was entered so the sheet is not shown again, then dismisses
     * it and finishes.
     */
    override fun onClose(rating: Float, comment: String) {
        if (feedbackBottomSheet != null) {
            Log.i(App.LOG_I, "rating " + rating.toString() + ", comment " + comment)
            // A Float 0 prints as 0.0, so this string comparison detects an unrated sheet.
            if (rating.toString() != "0.0" || comment != "") {

                val data = HashMap<String, String>()
                data["type"] = "view"
                data["rating"] = rating.toString()
                data["comment"] = comment

                val feedbackRequest = ServerRequest(this, FEEDBACK_REQUEST, this)
                val task = ServerRequest.Task()
                task.api = "api/m/user/" + UserProfile.getInstance(this).id + "/feedback"
                task.httpMethod = "POST"
                task.data = data
                feedbackRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)

            }
            UserProfile.getInstance(this).showFeedbackFlag = false
            feedbackBottomSheet!!.dismiss()
            finish()
        }
    }

    /**
     * Opens a traveller chosen from the lovers sheet.
     */
    override fun onUserClick(user: DiaryJson.User) {
        startTravellerAct(user)
    }

    /**
     * data must carry pageId and itemId; it is dereferenced with !!.
     */
    override fun onLoveClick(currentState: Int, data: Bundle?) {
        sendLoveItemRequest(currentState, data!!.getString("pageId"), data.getString("itemId"))
    }

    /**
     * currentState 1 loves the item and any other value unloves it; the local cache is updated
     * before the request is sent. E.g. page p1, item i2 with state 1 ends the path in
     * /page/p1/love/i2.
     */
    private fun sendLoveItemRequest(currentState: Int, pageId: String?, itemId: String?) {

        val request = ServerRequest(this, LOVE_ITEM_REQUEST, this)
        val task = ServerRequest.Task()
        var api = "api/m/user/" + UserProfile.getInstance(this).id +
                "/diary/" + diaryJson!!.id + "/page/" + pageId
        val cache = JournalActionCache.getInstance(this)
        if (currentState == 1) {
            if (cache != null) cache.loveItem(diaryJson!!.id, pageId, itemId)
            api += "/love/" + itemId
        } else {
            if (cache != null) cache.unLoveItem(diaryJson!!.id, pageId, itemId)
            api += "/unlove/" + itemId
        }
        Log.i(App.LOG_I, "api string $api")
        task.api = api
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
    }

    /**
     * Posts a comment on one item; unlike the other requests it uses execute, AsyncTask's default
     * serial executor, rather than the thread pool.
     */
    override fun onPostCommentClick(comment: String, data: Bundle?) {
        val pageId = data!!.getString("pageId")
        val itemId = data.getString("itemId")
        val request = ServerRequest(this, COMMENT_ITEM_REQUEST, this)
        val task = ServerRequest.Task()
        task.api = ("api/m/user/" + UserProfile.getInstance(this).id +
                "/diary/" + diaryJson!!.id + "/page/" + pageId + "/comment/" + itemId)
        task.httpMethod = "POST"
        val data = HashMap<String, String>()
        data["comment"] = comment
        task.data = data
        request.execute(task)
    }

    /**
     * Request codes for ServerRequest replies and, for VIEW_DIARY_MAP, startActivityForResult;
     * they must stay distinct because onComplete and onActivityResult branch on them alone.
     */
    companion object {

        /**
         * Intent extra keys for the invite flags read in onCreate.
         */
        var INVITE_FOLLOW = "inviteFollow"
        var INVITED = "invited"
        private val DIARY_REQUEST = 1
        private val DIARY_LOVE_STATUS_REQUEST = 2
        private val LOVE_DIARY_REQUEST = 3
        private val UNLOVE_DIARY_REQUEST = 4
        private val DIARY_USERPROFILE_REQUEST = 5
        private val VIEW_DIARY_MAP = 6
        private val FEEDBACK_REQUEST = 7
        private val DIARY_FOLLOW_STATUS_REQUEST = 8
        private val FOLLOW_DIARY_REQUEST = 9
        private val LOVE_ITEM_REQUEST = 10
        private val COMMENT_ITEM_REQUEST = 11
    }

}
