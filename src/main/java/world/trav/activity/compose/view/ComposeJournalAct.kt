/*
 * Shows one diary as an editable vertical list and keeps that list, the in-memory Diary and the
 * stored copy in step. DiaryReader loads the diary asynchronously, and onPostRead builds
 * pageListItems from it: a cover row first, then for each page a page-info row followed by one row
 * per item, and an empty box at the end. Edits arrive through adapter callbacks, ItemMenuFragment
 * menu codes and onActivityResult, which is keyed by the request codes in the companion object.
 * Each edit updates the row and notifies the adapter, changes the matching Page, saves it with
 * PageWriter or DiaryWriter, and marks the cover's upload status as to-upload. Publishing runs
 * DiaryUploader, and a later ServerDiaryReader result enables share, travel book and invite; every
 * row's pageIndex and itemIndex must keep pointing at the right entry in diary.pages.
 */
package world.trav.activity.compose.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.Snackbar
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.app.CloudMessaging
import cc.jalralix.trav.app.Connectivity
import cc.jalralix.trav.app.ImageCacher
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.diary.DiaryInfoAct
import cc.jalralix.trav.entry.EntryAct
import cc.jalralix.trav.gallery.GalleryAct
import cc.jalralix.trav.imageViewer.ImageViewer
import cc.jalralix.trav.map.DiaryMapAct
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.map.LocationAct
import cc.jalralix.trav.page.ChangeObserver
import cc.jalralix.trav.page.Date
import cc.jalralix.trav.page.EditableTextItem
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.page.Item
import cc.jalralix.trav.page.NewItem
import cc.jalralix.trav.page.NewTextItem
import cc.jalralix.trav.page.Page
import cc.jalralix.trav.page.PageAct
import cc.jalralix.trav.page.PageChangeWriter
import cc.jalralix.trav.page.PageInfoItem
import cc.jalralix.trav.page.PageReader2
import cc.jalralix.trav.page.PageWriter
import cc.jalralix.trav.page.TextItem
import cc.jalralix.trav.page.UploadStatusItem
import cc.jalralix.trav.pageList.DiaryReader
import cc.jalralix.trav.pageList.DiaryUploader
import cc.jalralix.trav.pageList.DiaryWriter
import cc.jalralix.trav.pageList.ItemMenuFragment
import cc.jalralix.trav.pageList.PageChangeFolderObserver
import cc.jalralix.trav.pageList.PageListItem
import cc.jalralix.trav.pageList.ServerDiaryReader
import cc.jalralix.trav.pageList.UploadStatusReader
import cc.jalralix.trav.pageList.WebDiary
import cc.jalralix.trav.pageList.follower.FollowerAct
import cc.jalralix.trav.profile.ProfileLoader
import cc.jalralix.trav.profile.UserProfile
import cc.jalralix.trav.util.Util

import com.bumptech.glide.Glide
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Observer

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

import world.trav.App
import world.trav.activity.travelbook.view.TravelbookAct
import world.trav.uicomponent.FeedbackBottomSheet
import world.trav.uicomponent.datetimePicker.view.DatePickerFragment2
import world.trav.util.Log

/**
 * Implements every callback interface used here, so each async reader, writer, uploader, dialog
 * and the list adapter reports back to this one activity, which owns all the shared state below.
 */
class ComposeJournalAct : AppCompatActivity(),
        DiaryWriter.Callback,
        DiaryReader.Callback,
        ComposeJournalAdapter.Callback,
        PageReader2.Callback,
        PageChangeFolderObserver.Callback,
        ServerDiaryReader.Callback,
        ProfileLoader.Callback,
        ItemMenuFragment.Callback,
        PageWriter.Callback,
        ChangeObserver.Callback,
        DatePickerFragment2.Callback,
        AppAsyncTask.Callback,
        DiaryUploader.Callback,
        FeedbackBottomSheet.Callback,
        ServerRequest.Callback,
        PageChangeWriter.Callback {

    private var recyclerView: RecyclerView? = null
    private var changeObserver: ChangeObserver? = null

    /**
     * Created in onPostRead and replaced on every re-read; it stays null until the first read
     * finishes, which is why the VIEW_DIARY_MAP result checks it before scrolling.
     */
    internal var recyclerLayoutManager: PageLayoutManager? = null

    private var loadingSpinner: ProgressBar? = null
    /**
     * Comes from the saved state or the launch intent in onCreate and must be non-null there,
     * because its id starts the first read; each successful DiaryReader result then replaces it.
     */
    private var diary: Diary? = null
    /**
     * Row model for the list: index 0 is the cover and the last entry is the empty box. Every page
     * row carries a pageIndex into diary.pages and, for item rows, an itemIndex into that page.
     */
    private var pageListItems: ArrayList<PageListItem>? = null
    private var pageListAdapter: ComposeJournalAdapter? = null
    private var diaryReader: DiaryReader? = null
    private var diaryWriter: DiaryWriter? = null
    /**
     * Short animation time in milliseconds, read in onCreate and used by every fade in and fade
     * out here.
     */
    internal var animationDuration: Int = 0
    /**
     * Set only after the cover image changes; when it is true, leaving the screen reports
     * RESULT_OK to the caller.
     */
    private var modified: Boolean = false
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var appBar: AppBarLayout? = null
    private var toolbar: Toolbar? = null
    private var coverImage: ImageView? = null
    /**
     * Backs the cover row in a fixed order: cover image, diary name, profile image, user name,
     * date, status, description, upload status. Other methods write to index 0, index 2 and the
     * last index, so that order must be kept.
     */
    private var coverItems: ArrayList<Item>? = null
    /**
     * Remembers which row is in text edit mode; text holds the original text for an existing item
     * and is null for a new item, and onBackPressed picks its cancel path from that.
     */
    private var currentEditableText: EditableTextHolder? = null
    private var itemMenuFragment: ItemMenuFragment? = null
    private var menuUpload: MenuItem? = null
    private var menuShare: MenuItem? = null
    private var menuChooseDate: MenuItem? = null
    /**
     * Filled by the ServerDiaryReader callback; while it is null, share, travel book and invite
     * refuse to run and ask the user to publish first.
     */
    private var webDiary: WebDiary? = null
    /**
     * Indefinite snackbar shown during a publish or as the back-press prompt; while it is
     * non-null, onBackPressed does not prompt again.
     */
    private var publishSnackbar: Snackbar? = null
    /**
     * True once a local change has not yet been published; it is what makes the first back press
     * offer to publish.
     */
    private var toPublish = false
    /**
     * Non-null once the feedback sheet has been shown; onClose acts only in that case, and
     * onBackPressed does not show the sheet a second time.
     */
    private var feedbackBottomSheet: FeedbackBottomSheet? = null

    /**
     * DiaryUploader result. A success switches the cover's status to completed and asks for the
     * web diary, which readWebDiary skips if it is already known; the publishing snackbar is
     * dismissed whether or not the upload worked.
     */
    override fun onPostUpload(result: Boolean, data: Bundle?) {
        if (result) {
            disableUploadButton()
            readWebDiary()
        }
        if (this.publishSnackbar != null) {
            this.publishSnackbar!!.dismiss()
        }
    }

    /**
     * Text-edit bookkeeping, reused across edits instead of being rebuilt each time.
     */
    private inner class EditableTextHolder {
        var itemPosition: Int = 0
        var text: String? = null
    }

    /**
     * LinearLayoutManager whose vertical scrolling can be switched off, so the list can be pinned
     * on a text item while it is being edited.
     */
    internal class PageLayoutManager(context: Context) : LinearLayoutManager(context) {

        var isScrollEnabled = true

        internal fun setScrollEnabled(flag: Boolean) {
            isScrollEnabled = flag
        }

        /**
         * Scrolling needs both the flag and the base class to allow it, so turning the flag off
         * blocks user and fling scrolling only.
         */
        override fun canScrollVertically(): Boolean {
            return isScrollEnabled && super.canScrollVertically()
        }

        /**
         * Same as the base method with a log line added; every programmatic jump in this activity
         * goes through it.
         */
        override fun scrollToPositionWithOffset(position: Int, offset: Int) {

            super.scrollToPositionWithOffset(position, offset)
            Log.i(App.LOG_I, "done scrolling at position $position")
        }
    }

    /**
     * Runs when the feedback sheet closes. Feedback is sent only when the rating's string form is
     * not "0.0" or the comment is not empty: 0f with an empty comment sends nothing, while 3.5f is
     * sent. Either way the show flag is cleared and the activity finishes.
     */
    override fun onClose(rating: Float, comment: String) {
        if (feedbackBottomSheet != null){
            Log.i(App.LOG_I, "rating $rating, comment $comment")
            if (rating.toString() != "0.0" || comment !=""){
                val data = HashMap<String, String>()
                data["type"] = "edit"
                data["rating"] = rating.toString()
                data["comment"] = comment
                // Fire-and-forget POST on the thread pool; its reply comes back to onComplete
                // tagged with FEEDBACK_REQUEST.
                val serverRequest = ServerRequest(this, FEEDBACK_REQUEST, this)
                val task = ServerRequest.Task()
                // The endpoint path contains the current user's profile id.
                task.api = "api/m/user/${UserProfile.getInstance(this).id}/feedback"
                task.httpMethod = "POST"
                task.data = data
                serverRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
            }
            UserProfile.getInstance(this).setShowFeedbackFlag(false)
            feedbackBottomSheet!!.dismiss()
            if (modified) {
                setResult(Activity.RESULT_OK)
            }
            // finish runs right after the request is started, so onComplete may be called on a
            // finishing activity, where it only logs.
            finish()
        }
    }

    /**
     * Handles only the feedback reply: it logs a failed request or a missing "returnString" and
     * otherwise logs the returned text; nothing else reacts to it.
     */
    override fun onComplete(requestCode: Int, success: Boolean?, data: Bundle) {
        if (requestCode == FEEDBACK_REQUEST) {
            if (!success!!) {
                Log.wtf(App.LOG_I, "unable to send feedback")
                return
            }

            val resultStr = data.getString("returnString")

            if (resultStr == null) {
                Log.wtf(App.LOG_I, "return string is empty")
                return
            }

            Log.i(App.LOG_I, "feedback return string: $resultStr")
        }
    }

    /**
     * Opens the full-screen viewer on the tapped image, passing every path of the item so the user
     * can swipe between them.
     */
    override fun onItemClick(position: Int, paths: Array<String>) {
        val intent = Intent(this, ImageViewer::class.java)
        intent.putExtra(ImageViewer.IMAGE_PATHS, paths)
        intent.putExtra("imagePosition", position)
        startActivity(intent)
    }

    /**
     * Sets up the views, then starts the first diary read and the web diary lookup in parallel;
     * the list itself is built later, in onPostRead.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_list)

        // A saved diary wins over the intent's copy, so a recreated activity keeps the diary it
        // was showing.
        if (savedInstanceState?.getParcelable<Parcelable>(App.DIARY) != null) {
            diary = savedInstanceState.getParcelable(App.DIARY)
            if (diary != null) {
                Log.i(App.LOG_I, "storing instance state " + diary!!.toString())
            }
        } else {
            Log.i(App.LOG_I, "getting diary from intent")
            diary = intent.getParcelableExtra(App.DIARY)
        }

        this.animationDuration = this.resources.getInteger(android.R.integer.config_shortAnimTime)

        collapsingToolbarLayout = findViewById(R.id.toolbar_layout)
        collapsingToolbarLayout!!.setExpandedTitleTextAppearance(R.style.scrolling_title_style)
        // Tapping the toolbar area opens the item menu for position 0, which is the cover menu.
        collapsingToolbarLayout!!.setOnClickListener {
            this.onItemLongClick(0)
        }

        appBar = findViewById(R.id.app_bar)

        toolbar = findViewById(R.id.page_list_toolbar)
        toolbar!!.setOnClickListener {
            this.onItemLongClick(0)
        }

        // The offset equals minus (app bar height minus toolbar height) only when the bar is fully
        // collapsed; with an app bar of 600 px and a toolbar of 150 px that is -450. The upload,
        // share and date actions are shown only then.
        appBar!!.addOnOffsetChangedListener { _, i ->

            if (i == -appBar!!.getHeight() + toolbar!!.getHeight()) {
                Log.i(App.LOG_I, "appbar collapsed.")
                onAppbarCollapsed()
            } else {
                onAppbarExpanding()
            }
        }

        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        if (this.diary != null && actionBar != null) {
            actionBar.title = this.diary!!.name
        }
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val fabMenu = findViewById<FloatingActionsMenu>(R.id.fabMenu)
        // The FAB menu starts transparent and onPostRead fades it in once the list is ready.
        fabMenu.alpha = 0.0f

        val fabAddEntry = findViewById<FloatingActionButton>(R.id.fabAddEntry)
        fabAddEntry.setOnClickListener {
            addPage()
        }

        val fabTravelbook = findViewById<FloatingActionButton>(R.id.fabTravelbook)
        fabTravelbook.setOnClickListener {
            showTravelbookEditor()
        }

        this.recyclerView = findViewById(R.id.page_list)
        this.loadingSpinner = findViewById(R.id.fragment_page_list_progress_bar)
        this.coverImage = findViewById(R.id.cover_image)


        changeObserver = ChangeObserver(this)
        // Uses the diary's id with READ_DIARY_REQUEST; the result arrives in
        // onPostRead(requestCode, Diary?).
        diaryReader = DiaryReader(this, this.diary!!.id, READ_DIARY_REQUEST)
        diaryReader!!.execute()

        readWebDiary()

    }

    /**
     * Uses ?. because the menu items are null until onCreateOptionsMenu has run, and the offset
     * listener can fire before that.
     */
    private fun onAppbarExpanding() {
        menuUpload?.isVisible = false
        menuShare?.isVisible = false
        menuChooseDate?.isVisible = false
    }

    private fun onAppbarCollapsed() {
        menuUpload?.isVisible = true
        menuShare?.isVisible = true
        menuChooseDate?.isVisible = true
    }

    /**
     * Handles the UploadStatusReader result. Results of the image cache workers, which also pass
     * this activity as callback, carry another request code and are ignored.
     */
    override fun onPostTask(requestCode: Int, taskStatus: Boolean, data: Bundle) {
        if (requestCode == PUBLISH_STATUS_REQUEST) {
            if (taskStatus) {

                // A missing count defaults to -1, which is not 0 and therefore shows as to-upload,
                // just like a positive count.
                val changeCount = data.getInt("changeCount", -1)

                Log.i(App.LOG_I, "change count $changeCount")

                if (changeCount == 0) {
                    coverItems!![coverItems!!.size - 1] = UploadStatusItem(UploadStatusItem.STATUS_UPLOAD_COMPLETED)
                } else {
                    coverItems!![coverItems!!.size - 1] = UploadStatusItem(UploadStatusItem.STATUS_TO_UPLOAD)
                    this.toPublish = true
                }

                // Row 0 is replaced with a new PageListItem built from the updated coverItems and
                // then re-bound, so the cover redraws its status.
                this.pageListItems!![0] = PageListItem(coverItems as List<Item>)
                this.pageListAdapter!!.notifyItemChanged(0)
            }
        }

    }

    /**
     * Called after every local edit; it needs coverItems and the adapter, so it only works after
     * onPostRead has built the list.
     */
    private fun enablePublishButton(): Unit {
        coverItems!![coverItems!!.size - 1] = UploadStatusItem(UploadStatusItem.STATUS_TO_UPLOAD)
        this.pageListItems!![0] = PageListItem(coverItems as List<Item>)
        this.pageListAdapter!!.notifyItemChanged(0)
        this.toPublish = true
    }

    /**
     * Same row rebuild as enablePublishButton, with the completed status, and it clears toPublish.
     */
    private fun disableUploadButton(): Unit {
        coverItems!![coverItems!!.size - 1] = UploadStatusItem(UploadStatusItem.STATUS_UPLOAD_COMPLETED)
        this.pageListItems!![0] = PageListItem(coverItems as List<Item>)
        this.pageListAdapter!!.notifyItemChanged(0)
        this.toPublish = false
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        if (this.diary != null) {
            Log.i(App.LOG_I, "saving instance state " + diary!!.toString())
            savedInstanceState.putParcelable(App.DIARY, this.diary)
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Keeps references to three actions so the app bar listener can show or hide them.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.page_list_menu, menu)
        menuUpload = menu.findItem(R.id.action_upload)
        menuShare = menu.findItem(R.id.action_share)
        menuChooseDate = menu.findItem(R.id.action_choose_date)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_show_diary_map -> {
                val intent = Intent(this, DiaryMapAct::class.java)
                intent.putExtra("diaryId", diary!!.id)
                // The map activity can return a row position, which onActivityResult scrolls to.
                startActivityForResult(intent, VIEW_DIARY_MAP)
                return true
            }
            R.id.action_upload -> {
                publishDiary()
                return true
            }
            R.id.action_share -> {
                shareJournal()
                return true
            }
            R.id.action_choose_date -> {
                showDateList()
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing, and shows nothing, when there is no internet connection. A diary without a
     * cover gets a snackbar instead; otherwise the upload runs on the thread pool and reports to
     * onPostUpload.
     */
    private fun publishDiary(): Unit {
        if (Connectivity.isInternetConnected(this)) {
            if (diary!!.coverUri == null) {
                Snackbar.make(findViewById<FloatingActionsMenu>(R.id.fabMenu), R.string.please_add_journal_cover, Snackbar.LENGTH_LONG).show()
                return
            }
            DiaryUploader(this, diary, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            // Each publish creates a new indefinite snackbar, and onPostUpload is what dismisses
            // it.
            publishSnackbar = Snackbar.make(findViewById(R.id.fabMenu), R.string.publishing, Snackbar.LENGTH_INDEFINITE)
            publishSnackbar!!.show()
        }
    }

    /**
     * Needs the web diary; the shared link is built by ServerRequest.buildUrl from the web diary's
     * id, not the local one.
     */
    private fun shareJournal() {
        if (webDiary == null) {
            Snackbar.make(findViewById(R.id.fabMenu), R.string.please_publish_first, Snackbar.LENGTH_SHORT).show()
            return
        }

        val url = ServerRequest.buildUrl(this, "diary/" + webDiary!!.diaryId)

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, "I have created a journal for my trip!\n\nCheck it out at $url")
        shareIntent.type = "text/plain"
        startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share_via)))
    }

    /**
     * Asks the server only while no web diary is known; the answer lands in onPostRead(WebDiary?,
     * Bundle).
     */
    private fun readWebDiary() {
        if (webDiary == null) {
            val reader = ServerDiaryReader(this, diary!!.id, this)
            reader.setData2(Bundle())
            reader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Builds the jump-to-date dialog from the page-info rows, skipping row 0 and repeated texts.
     * For info rows at positions 1, 4 and 7 with texts A, A and B, the list is [A, B] with
     * positions [1, 7], and picking B scrolls row 7 to the top.
     */
    private fun showDateList() {
        val dateList = ArrayList<String>()
        val listPosition = ArrayList<Int>()
        for (i in 1..pageListItems!!.size - 1) {
            if (pageListItems!![i].firstItem is PageInfoItem) {
                if (!dateList.contains(pageListItems!![i].firstItem!!.getText())) {
                    dateList.add(pageListItems!![i].firstItem!!.getText())
                    listPosition.add(i)
                }
            }
        }

        val list = dateList.toTypedArray<CharSequence>()

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(R.string.choose_date).setItems(list) { _, i -> recyclerLayoutManager!!.scrollToPositionWithOffset(listPosition[i], 0) }
        dialogBuilder.create().show()
    }

    /**
     * Builds a guided tour with a 500 ms delay between steps, pointing first at the FAB menu and
     * then at the map action.
     */
    private fun showTutor() {

        val config = ShowcaseConfig()
        config.delay = 500L

        val sequence = MaterialShowcaseSequence(this, SHOWCASE_ID)

        sequence.setConfig(config)

        sequence.addSequenceItem(findViewById(R.id.fabMenu),"Click here for options.", "GOT IT")

        // The map action only gets a step when it is found as a view in the toolbar; otherwise the
        // tour has just the FAB step.
        val mapView = this.toolbar!!.findViewById<View>(R.id.action_show_diary_map)
        if (mapView != null){
            sequence.addSequenceItem(mapView,
                    "Click the map icon to view diary map.", "GOT IT")
        }

        sequence.start()
    }

    /**
     * The entry editor returns under ADD_PAGE_REQUEST, and that result makes the whole diary be
     * read again.
     */
    private fun addPage(): Unit {
        val intent = Intent(this, EntryAct::class.java)
        intent.putExtra("diaryId", diary!!.id)
        startActivityForResult(intent, ADD_PAGE_REQUEST)
        findViewById<FloatingActionsMenu>(R.id.fabMenu).collapse()
    }

    /**
     * Needs the web diary and passes its server-side id to the travel book editor.
     */
    private fun showTravelbookEditor(): Unit {

        Log.i(App.LOG_I, "open travel book")

        if (this.webDiary == null) {
            Snackbar.make(findViewById<View>(R.id.fabMenu), "Please publish first", Snackbar.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(this, TravelbookAct::class.java)
        intent.putExtra("diaryId", this.webDiary!!.diaryId)
        startActivity(intent)
        findViewById<FloatingActionsMenu>(R.id.fabMenu).collapse()
    }

    /**
     * DiaryWriter result for the diary-level writes; a success marks the diary as having changes
     * to publish, a failure shows a save error.
     */
    override fun onPostWrite(requestCode: Int, result: Boolean?, data: Bundle?) {
        if (result!!){
            enablePublishButton()
        } else {
            Snackbar.make(findViewById<View>(R.id.fabMenu), "Save error", Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Picks the menu type from the row: 0 for the cover, 1 for page info, 2 for text, 3 for images
     * and -1 for anything else. ItemMenuFragment gets the position and type as arguments and
     * answers through onMenuSelected.
     */
    override fun onItemLongClick(position: Int) {
        Log.i(App.LOG_I, "position to click " + position)

        // Kept in a field so onMenuSelected can dismiss this exact fragment when it is done.
        this.itemMenuFragment = ItemMenuFragment()

        val menuType: Int

        if (position == 0) {
            menuType = 0
        } else if (pageListItems!![position].firstItem is PageInfoItem) {
            menuType = 1
        } else if (pageListItems!![position].firstItem is TextItem) {
            menuType = 2
        } else if (pageListItems!![position].firstItem is ImageItem) {
            menuType = 3
        } else {
            //did not find any match, do not show menu
            menuType = -1
        }

        val bundle = Bundle()
        bundle.putInt("position", position)
        bundle.putInt("menuType", menuType)

        itemMenuFragment!!.arguments = bundle
        itemMenuFragment!!.show(this.supportFragmentManager, "itemMenu")
    }

    /**
     * Carries out the action chosen in the item menu. menu is the action code, and data holds the
     * row position the menu was opened for, with -1 rejected; the fragment is dismissed after
     * every code.
     */
    @SuppressWarnings("unchecked")
    override fun onMenuSelected(menu: Int, data: Bundle) {

        var page: Page?
        var pageIndex: Int
        var itemIndex: Int

        val pagePositionToAct = data.getInt("position", 0)

        if (pagePositionToAct == -1) {
            Log.wtf(App.LOG_I, "invalid position")
            return
        } else {
            Log.i(App.LOG_I, "position to act on $pagePositionToAct")
        }

        when (menu) {
            // delete item
            1 -> {

                Log.i(App.LOG_I, "delete item")

                pageIndex = pageListItems!![pagePositionToAct].pageIndex
                itemIndex = pageListItems!![pagePositionToAct].itemIndex


                // Before the row is removed, every row of the same page from this one on with
                // itemIndex at least the deleted index is shifted down by one, stopping at the
                // first row of a later page. Rows for items 0, 1, 2 at positions 10, 11, 12:
                // deleting position 11 makes them 0, 0, 1, and removing row 11 leaves 0 and 1.
                for (i in pagePositionToAct..pageListItems!!.size - 1) {
                    if (pageListItems!![i].pageIndex == pageIndex) {
                        if (pageListItems!![i].itemIndex >= itemIndex) {
                            pageListItems!![i].itemIndex--
                        }
                    }

                    if (pageListItems!![i].pageIndex > pageIndex) {
                        break
                    }
                }

                Log.i(App.LOG_I, "page size:" + diary!!.getPageCount() + ", page index: " + pageIndex)
                Log.i(App.LOG_I, "item size:" + diary!!.getPage(pageIndex).getItemsCount() + ", item index: " + itemIndex)

                // If the page has only this one item and the row above is its page info, the whole
                // page goes: both rows leave the list, the page leaves diary.pages, and the diary
                // is saved.
                if (diary!!.getPage(pageIndex).getItemsView().size == 1
                        && pageListItems!![pagePositionToAct - 1] != null
                        && pageListItems!![pagePositionToAct - 1].firstItem is PageInfoItem) {
                    //only one element at this page, delete information box too.
                    pageListItems!!.removeAt(pagePositionToAct - 1)
                    // The same index is removed twice: the first call drops the info row, and the
                    // item row then moves up into that slot.
                    pageListItems!!.removeAt(pagePositionToAct - 1)
                    pageListAdapter!!.notifyItemRangeRemoved(pagePositionToAct - 1, 2)
                    pageListAdapter!!.notifyItemRangeChanged(pagePositionToAct - 1, pageListItems!!.size)

                    diary!!.pages.removeAt(pageIndex)

                    diaryWriter = DiaryWriter(this, diary!!, REMOVE_PAGE_REQUEST)
                    diaryWriter!!.execute()

                    // Every row after the removed page, the empty box included, moves down one
                    // page index to match diary.pages.
                    for (i in pagePositionToAct - 1..pageListItems!!.size - 1) {
                        pageListItems!![i].pageIndex--
                    }

                    Log.i(App.LOG_I, "delete pageInfo and item too")
                } else {
                    // Otherwise only the item row is removed, and the Page drops the item only
                    // when itemIndex is still within its item count; the page is then saved.
                    pageListItems!!.removeAt(pagePositionToAct)
                    pageListAdapter!!.notifyItemRemoved(pagePositionToAct)
                    pageListAdapter!!.notifyItemRangeChanged(pagePositionToAct, pageListItems!!.size)
                    if (itemIndex < diary!!.getPage(pageIndex).getItemsCount()){
                        diary!!.getPage(pageIndex).removeItem(itemIndex, changeObserver as Observer)
                        writePage(pageIndex)
                    } else {
                        Log.wtf(App.LOG_I, "page items size " + diary!!.getPage(pageIndex).getItemsCount() + ", index to remove " + itemIndex)
                    }
                }

                enablePublishButton()

            }

            // edit the images of an image item
            2 -> {

                // Collects the current image paths so the gallery opens with them selected; its
                // limit comes from PageAct.getPhotoBalance for that count.
                val imagePaths = ArrayList<String>()

                pageIndex = pageListItems!![pagePositionToAct].pageIndex
                itemIndex = pageListItems!![pagePositionToAct].itemIndex

                for (sub in (this.diary!!.pages[pageIndex].getItemAt(itemIndex) as ImageItem).subItem) {
                    imagePaths.add(sub.uri.path)
                }

                val intent = Intent(this, GalleryAct::class.java)
                intent.putExtra("maxItem", PageAct.getPhotoBalance(imagePaths.size))
                intent.putExtra("selected", imagePaths.toTypedArray())
                val bundle = Bundle()
                // The row position travels in the extras, and onActivityResult with
                // EDIT_PIC_REQUEST reads it back to find the row.
                bundle.putInt("itemPosition", pagePositionToAct)
                intent.putExtras(bundle)
                startActivityForResult(intent, EDIT_PIC_REQUEST)
            }

            // edit image location
            3 -> editImageLocation(pagePositionToAct)

            // edit text item
            4 -> {

                val text: String?

                text = pageListItems!![pagePositionToAct].firstItem!!.getText()

                // The row's item becomes an EditableTextItem holding the old text; the adapter
                // then calls onEditableTextItemReady, and later Save or Cancel.
                val editText = EditableTextItem(text)

                pageListItems!![pagePositionToAct].firstItem = editText
                pageListAdapter!!.notifyItemChanged(pagePositionToAct)

                if (this.currentEditableText == null) {
                    this.currentEditableText = EditableTextHolder()
                }

                // The original text is stored so Back can restore it through
                // onEditableTextItemCancel.
                this.currentEditableText!!.itemPosition = pagePositionToAct
                this.currentEditableText!!.text = text
            }

            // edit page location
            5 -> {
                val locAct = Intent(this, LocationAct::class.java)
                // The page's current location, if there is one, pre-fills the location editor; the
                // result returns under SET_PAGE_LOC_REQUEST.
                val location = (pageListItems!![pagePositionToAct].firstItem as PageInfoItem).location
                if (location != null) {
                    locAct.putExtra("location", location)
                }
                val bundle = Bundle()
                bundle.putInt("itemPosition", pagePositionToAct)
                locAct.putExtras(bundle)
                startActivityForResult(locAct, SET_PAGE_LOC_REQUEST)
            }

            // edit page date
            6 -> {
                val datePickerFragment = DatePickerFragment2()
                val dateBundle = Bundle()
                pageIndex = pageListItems!![pagePositionToAct].pageIndex
                page = diary!!.getPage(pageIndex)
                // The picker starts at the page's creation date and returns the row through
                // onDatePicked.
                dateBundle.putParcelable(DatePickerFragment2.Companion.DATE, page.creationDate)
                dateBundle.putInt("itemPosition", pagePositionToAct)
                datePickerFragment.arguments = dateBundle
                datePickerFragment.show(this.supportFragmentManager, "datePicker")
            }

            // insert a new item above
            7 -> {

                // The placeholder takes the clicked row's page and item index, so a saved item is
                // inserted in front of it; following rows are shifted only when a new item is
                // actually saved.
                val newItem = NewItem()
                val pageItem = PageListItem(newItem)
                pageItem.pageIndex = pageListItems!![pagePositionToAct].pageIndex
                pageItem.itemIndex = pageListItems!![pagePositionToAct].itemIndex
                pageListItems!!.add(pagePositionToAct, pageItem)
                pageListAdapter!!.notifyItemInserted(pagePositionToAct)
                pageListAdapter!!.notifyItemRangeChanged(pagePositionToAct, pageListItems!!.size - 1)

                recyclerLayoutManager!!.scrollToPositionWithOffset(pagePositionToAct, 0)
            }

            // insert a new item below
            8 -> {

                val newItem = NewItem()
                val pageItem = PageListItem(newItem)
                pageItem.pageIndex = pageListItems!![pagePositionToAct].pageIndex
                // Below means one past the clicked item's index, at the next list position.
                pageItem.itemIndex = pageListItems!![pagePositionToAct].itemIndex + 1
                pageListItems!!.add(pagePositionToAct + 1, pageItem)
                pageListAdapter!!.notifyItemInserted(pagePositionToAct + 1)
                pageListAdapter!!.notifyItemRangeChanged(pagePositionToAct + 1, pageListItems!!.size - 1)
                recyclerLayoutManager!!.scrollToPositionWithOffset(pagePositionToAct + 1, 0)
            }

            // edit diary info
            9 -> {
                val intent = Intent(this, DiaryInfoAct::class.java)
                intent.putExtra("diaryId", diary!!.id)
                intent.putExtra("index", 0)

                // The result re-reads the diary with EDIT_DIARY_REQUEST, and onPostRead then
                // publishes straight away.
                startActivityForResult(intent, EDIT_DIARY_PROPERTIES_REQUEST)
            }

            // change diary cover
            10 -> {
                Log.i(App.LOG_I, "change diary cover")
                val galleryIntent = Intent(this, GalleryAct::class.java)
                // One image only; the result under EDIT_DIARY_COVER_REQUEST replaces index 0 of
                // coverItems.
                galleryIntent.putExtra("maxItem", 1)

                val bundle = Bundle()
                bundle.putInt("itemPosition", pagePositionToAct)
                galleryIntent.putExtras(bundle)

                startActivityForResult(galleryIntent, EDIT_DIARY_COVER_REQUEST)
            }

            // delete page
            11 -> {

                // Expected to be opened on a page-info row; its pageIndex names the page to
                // delete.
                pageIndex = pageListItems!![pagePositionToAct].pageIndex

                var count = 0

                // Counts this page's rows from the info row until the first row of a higher page.
                // Info row 4 with items at 5 and 6 and the next page at 7 gives a count of 3.
                for (i in pagePositionToAct..pageListItems!!.size - 1) {
                    if (pageListItems!![i].pageIndex <= pageIndex) {
                        count++
                    } else {
                        break
                    }
                }

                // Removes count rows at the same position, because each removal moves the next row
                // up into it.
                for (i in count downTo 1) {
                    pageListItems!!.removeAt(pagePositionToAct)
                }

                // Rows after the deleted page, the empty box included, move down one page index.
                for (i in pagePositionToAct..pageListItems!!.size - 1) {
                    pageListItems!![i].pageIndex--
                }

                pageListAdapter!!.notifyItemRangeRemoved(pagePositionToAct, count)
                pageListAdapter!!.notifyItemRangeChanged(pagePositionToAct, pageListItems!!.size)

                diary!!.pages.removeAt(pageIndex)
                diaryWriter = DiaryWriter(this, diary!!, REMOVE_PAGE_REQUEST)
                diaryWriter!!.execute()
                enablePublishButton()
            }
        }

        itemMenuFragment!!.dismiss()
    }

    /**
     * Opens the location editor for an image row, pre-filled when the image has a location; the
     * row position goes out as an extra for SET_ITEM_LOC_REQUEST.
     */
    private fun editImageLocation(position: Int) {
        Log.i(App.LOG_I, "edit image location menu")
        val location = (this.pageListItems!![position].firstItem as ImageItem).location
        val locAct = Intent(this, LocationAct::class.java)
        if (location != null) {
            locAct.putExtra("location", location)
        }
        locAct.putExtra("itemPosition", position)
        startActivityForResult(locAct, SET_ITEM_LOC_REQUEST)
    }

    /**
     * View-only mode: the result is not awaited.
     */
    override fun requestLocationAct(location: Location) {
        val locAct = Intent(this, LocationAct::class.java)
        locAct.putExtra("action", "view")
        locAct.putExtra("location", location)
        startActivity(locAct)
    }

    /**
     * The location argument is not used; editImageLocation reads it from the row again.
     */
    override fun editLocationAct(position: Int, location: Location?) {
        this.editImageLocation(position)
    }

    /**
     * Cancelling puts back the original text as a plain TextItem; the page itself is not touched.
     */
    override fun onEditableTextItemCancel(position: Int, oriText: String?) {
        updateUIAfterEditText(position, oriText)
    }

    /**
     * Updates the row, replaces the page's item at the row's itemIndex with a new TextItem, saves
     * the page and marks the diary for publishing.
     */
    override fun onEditableTextItemSave(position: Int, newText: String) {

        updateUIAfterEditText(position, newText)

        val pageIndex = pageListItems!![position].pageIndex
        val itemIndex = pageListItems!![position].itemIndex
        diary!!.getPage(pageIndex).setItem(itemIndex, TextItem(newText), changeObserver as Observer)
        writePage(pageIndex)

        enablePublishButton()

    }

    /**
     * Turns the editing row back into a plain TextItem and restores the list and the FAB menu.
     */
    private fun updateUIAfterEditText(position: Int, text: String?) {
        val textItem = TextItem(text)
        this.pageListItems!![position].firstItem = textItem
        this.pageListAdapter!!.notifyItemChanged(position)
        restoreUI()
    }

    /**
     * Undoes onEditableTextItemReady: hides the keyboard, re-enables scrolling and fades the FAB
     * menu in from 0 to 1.
     */
    private fun restoreUI() {
        val fabMenu = findViewById<FloatingActionsMenu>(R.id.fabMenu)

        Util.hideKeyboard(fabMenu)

        this.recyclerLayoutManager!!.setScrollEnabled(true)
        findViewById<FloatingActionsMenu>(R.id.fabMenu).alpha = 0f

        findViewById<FloatingActionsMenu>(R.id.fabMenu).visibility = View.VISIBLE
        findViewById<FloatingActionsMenu>(R.id.fabMenu).animate()
                .alpha(1f)
                .setDuration(animationDuration.toLong())
                .setListener(null)
    }

    /**
     * Collapses the app bar, then, after the EditText has been laid out, pins the edited row at
     * the top, locks scrolling, hides the FAB menu and focuses the field.
     */
    override fun onEditableTextItemReady(position: Int, textView: TextView, editText: EditText) {
        this.appBar!!.setExpanded(false)
        // lock the list on the edited item while the text is being edited
        editText.post {
            recyclerLayoutManager!!.scrollToPositionWithOffset(position, 0)
            recyclerLayoutManager!!.setScrollEnabled(false)
            findViewById<FloatingActionsMenu>(R.id.fabMenu).visibility = View.GONE
            editText.requestFocus()
        }
    }

    /**
     * Placeholder rows never reach the Page, so removing the row is all that is needed.
     */
    override fun onNewItemDelete(position: Int) {
        this.pageListItems!!.removeAt(position)
        this.pageListAdapter!!.notifyItemRemoved(position)
        this.pageListAdapter!!.notifyItemRangeChanged(position, this.pageListItems!!.size)
    }

    /**
     * Swaps the placeholder for an empty NewTextItem with the same indices; the null text in the
     * holder marks this as a new-item edit.
     */
    override fun onNewTextItemSelect(position: Int) {
        val newItem = NewTextItem("")
        val pageItem = PageListItem(newItem)
        pageItem.pageIndex = this.pageListItems!![position].pageIndex
        pageItem.itemIndex = this.pageListItems!![position].itemIndex
        this.pageListItems!![position] = pageItem
        this.pageListAdapter!!.notifyItemChanged(position)

        if (this.currentEditableText == null) {
            this.currentEditableText = EditableTextHolder()
        }

        this.currentEditableText!!.itemPosition = position
        this.currentEditableText!!.text = null
    }

    /**
     * The gallery limit comes from PageAct.getPhotoBalance for the images the page already holds;
     * the result returns under ADD_PIC_REQUEST with this row.
     */
    override fun onNewImageItemSelect(position: Int) {
        val pageIndex: Int
        val page: Page
        val imageCount: Int

        pageIndex = pageListItems!![position].pageIndex
        page = diary!!.getPage(pageIndex)
        imageCount = page.getImageCount()

        val intent = Intent(this, GalleryAct::class.java)
        intent.putExtra("maxItem", PageAct.getPhotoBalance(imageCount))
        val bundle = Bundle()
        bundle.putInt("itemPosition", position)
        intent.putExtras(bundle)
        startActivityForResult(intent, ADD_PIC_REQUEST)
    }

    override fun onNewTextItemCancel(position: Int) {
        this.pageListItems!!.removeAt(position)
        this.pageListAdapter!!.notifyItemRemoved(position)
        this.pageListAdapter!!.notifyItemRangeChanged(position, this.pageListItems!!.size)
        restoreUI()
    }

    /**
     * Null or empty text is handled as a cancel. Otherwise the placeholder becomes a TextItem,
     * later rows of the page move up one item index, and the Page gets the text at itemIndex
     * before it is saved.
     */
    override fun onNewTextItemSave(position: Int, text: String?) {
        if (text == null || text.length == 0) {
            onNewTextItemCancel(position)
            return
        }
        val pageIndex = pageListItems!![position].pageIndex
        val itemIndex = pageListItems!![position].itemIndex
        val textItem = TextItem(text)
        var pageItem = PageListItem(textItem)
        pageItem.pageIndex = pageIndex
        pageItem.itemIndex = itemIndex
        pageListItems!![position] = pageItem

        updatePageListItemItemIndex(position, pageIndex)

        pageListAdapter!!.notifyItemChanged(position)
        restoreUI()
        diary!!.getPage(pageIndex).addItem(itemIndex, text, changeObserver as Observer)
        writePage(pageIndex)

        enablePublishButton()
    }

    /**
     * A disabled upload view means the cover status says everything is published, so only a
     * snackbar is shown.
     */
    override fun onUploadViewClick(enabled: Boolean) {
        if (enabled) {
            publishDiary()
        }else {
            Snackbar.make(findViewById<View>(R.id.fabMenu), "All changes are published", Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onCalendarViewClick() {
        showDateList()
    }

    override fun onShareDiaryViewClick() {
        shareJournal()
    }

    /**
     * Needs the web diary and passes its server id together with the local diary's status.
     */
    override fun onInviteViewClick() {

        if (this.webDiary == null) {
            Snackbar.make(findViewById<View>(R.id.fabMenu), "Please publish first", Snackbar.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(this, FollowerAct::class.java)
        intent.putExtra("diaryId", this.webDiary!!.diaryId)
        intent.putExtra("diaryStatus", diary!!.status)
        startActivity(intent)
    }

    /**
     * Increments itemIndex for rows after position that belong to the same page, stopping at the
     * first later page. After an insert at item 1 of page 0, following rows with items 1 and 2
     * become 2 and 3.
     */
    private fun updatePageListItemItemIndex(position: Int, pageIndex: Int) {
        if (position + 1 < this.pageListItems!!.size) {
            for (i in position + 1..this.pageListItems!!.size - 1) {
                if (this.pageListItems!![i].pageIndex == pageIndex) {
                    this.pageListItems!![i].itemIndex++
                }

                if (this.pageListItems!![i].pageIndex > pageIndex) {
                    break
                }
            }
        }
    }

    override fun onPreReadPage() {

    }

    /**
     * Makes the list visible but transparent; onPostRead fades it in once the rows are built.
     */
    override fun onPreRead() {
        this.recyclerView!!.alpha = 0.0f
        this.recyclerView!!.visibility = View.VISIBLE
    }

    /**
     * On READ_DIARY_REQUEST or EDIT_DIARY_REQUEST the whole row list, adapter and layout manager
     * are built again from the result.
     */
    override fun onPostRead(requestCode: Int, result: Diary?) {
        if (requestCode == READ_DIARY_REQUEST || requestCode == EDIT_DIARY_REQUEST) {
            if (result != null) {
                this.diary = result
                collapsingToolbarLayout!!.title = this.diary!!.name
                pageListItems = ArrayList()
                //add first item of cover page
                val coverPageListItem = buildCoverPageListItem()
                pageListItems!!.add(coverPageListItem)
                //add all pages after cover page
                for (i in 0..this.diary!!.pages.size - 1) {
                    // Pages with the id "dummy" get no rows, but later pages keep their index i,
                    // so pageIndex is always a diary.pages index and not a running count.
                    if ((diary!!.pages[i]).id != "dummy") {
                        addPageIntoPageListItem(i, diary!!.pages[i], pageListItems!!.size)
                    }
                }
                //add empty box at the end of list.
                pageListItems!!.add(PageListItem.emptyBox())

                //read upload status for diary and image
                val statusReader = UploadStatusReader(this)
                val statusBundle = Bundle()
                statusBundle.putString("diaryId", this.diary!!.id)
                statusReader.execute(
                        AppAsyncTask.Param.newInstance(PUBLISH_STATUS_REQUEST, statusBundle, this))

                pageListAdapter = ComposeJournalAdapter(this, diary!!.id, pageListItems as List<PageListItem>)
                this.recyclerView!!.adapter = pageListAdapter
                recyclerLayoutManager = PageLayoutManager(this)
                this.recyclerView!!.layoutManager = recyclerLayoutManager
                // Any touch turns scrolling back on; returning false lets the touch go on being
                // handled as usual.
                this.recyclerView!!.setOnTouchListener { _, _ ->
                    recyclerLayoutManager!!.setScrollEnabled(true)
                    false
                }

                this.recyclerView!!.animate()
                        .alpha(1f)
                        .setDuration(animationDuration.toLong())
                        .setListener(null)

                val fab = findViewById<FloatingActionsMenu>(R.id.fabMenu)
                fab.animate()
                        .alpha(1f)
                        .setDuration(this.animationDuration.toLong())
                        .setListener(null)

                this.loadingSpinner!!.animate()
                        .alpha(0f)
                        .setDuration(animationDuration.toLong())
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                loadingSpinner!!.visibility = View.GONE
                            }
                        })


                //check if cover image from web is cached
                val coverImageUri = ImageCacher.fromCache(this, diary!!.id, diary!!.coverUri)
                if (coverImageUri != null) {
                    if (Util.Uri.isFileExists(coverImageUri)) {

                        try {
                            Glide.with(this)
                                    .load(coverImageUri)
                                    .centerCrop()
                                    .crossFade()
                                    .into(this.coverImage!!)
                        } catch (e: Exception) {
                        }

                        this.coverImage!!.animate()
                                .alpha(1.0f)
                                .setDuration(Util.getConfigShortAnimTime(this).toLong())

                    }
                }

                // Runs after the list has been laid out: it shows the tour, then publishes if the
                // launch intent set PUBLISH_REQUEST.
                this.recyclerView!!.post {
                    showTutor()
                    if (intent.getBooleanExtra(PUBLISH_REQUEST, false)) {
                        publishDiary()
                    }
                }

                enableItemLikeComment()

            }
        }
        // After a diary-info edit the diary is marked for publishing and published right away.
        if (requestCode == EDIT_DIARY_REQUEST) {
            enablePublishButton()
            publishDiary()
        }
    }

    /**
     * If any item has no id, offers an action that gives every id-less item a new id. The
     * replacement is built again from the old item's text or images, and its own id is combined
     * with the page index i and item index j.
     */
    private fun enableItemLikeComment(): Unit {
        var noItemId = false
        loop@
        for (page in diary!!.pages) {
            for (item in page.getItemsView()) {
                if (item.id == null) {
                    noItemId = true
                    break@loop
                }
            }
        }
        if (noItemId) {
            val snackbar = Snackbar.make(findViewById(R.id.fabMenu), R.string.enableLikeComment, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(R.string.enable) {
                Log.i(App.LOG_I, "enable like and comment for journal")

                //generate ids for all items
                for (i in 0..diary!!.pages.size-1) {
                    // Local flag per page, separate from the activity's modified field, so it does
                    // not change the result sent to the caller.
                    var modified = false
                    for (j in 0..diary!!.getPage(i).getItemsView().size -1 ) {

                        var item = diary!!.getPage(i).getItemAt(j)
                        if (item.id != null) {
                            continue
                        }

                        if (item is TextItem){
                            item = TextItem(item.text)
                            item.id = item.id + i + j
                        }
                        if (item is ImageItem){
                            item = ImageItem(item.subItem)
                            item.id = item.id + i + j
                        }
                        diary!!.getPage(i).setItem(j, item)
                        modified = true
                    }

                    if (modified) {
                        // The change record is written before the page itself, for each page that
                        // got new ids.
                        writePageChange(i)
                        writePage(i)
                    }
                }

                enablePublishButton()
            }
            snackbar.show()
        }
    }

    /**
     * Inserts the page-info row at startPosition and then one row per item right after it, each
     * tagged with pageIndex and its item index. A page without a creation date is shown as "null
     * date".
     */
    private fun addPageIntoPageListItem(pageIndex: Int, page: Page, startPosition: Int) {

        var pageInfoItem: PageInfoItem

        if (page.creationDate != null) {
            pageInfoItem = PageInfoItem(Util.getPrettyDate(page.creationDate as java.util.Date))
        } else {
            pageInfoItem = PageInfoItem("null date")
            Log.wtf(App.LOG_I, "page date is null: " + page.id)
        }

        pageInfoItem.location = page.location

        pageListItems!!.add(startPosition, PageListItem(pageIndex, pageInfoItem))

        var start = startPosition + 1

        for (i in 0..page.itemsView.size - 1) {
            val item = page.getItemAt(i)
            pageListItems!!.add(start++, PageListItem(pageIndex, i, item))
        }

    }

    /**
     * Builds coverItems in the fixed order noted on the field. Missing name or description fall
     * back to tap-to-edit hints, and a missing status is set to "public" on the diary object.
     */
    private fun buildCoverPageListItem(): PageListItem {

        this.coverItems = ArrayList()

        this.coverItems!!.add(ImageItem(arrayOf(diary!!.coverUri)))

        var diaryName = diary!!.name

        if (diaryName == null || diaryName == "") {
            diaryName = this.getString(R.string.long_tap_to_edit_diary_name)
        }

        this.coverItems!!.add(TextItem(diaryName))

        val profileImage = UserProfile.getInstance(this).localProfileImage
        val profileImagePath = if (profileImage != null) profileImage else ""
        val profileImageFile = File(profileImagePath)
        // If the profile image file is missing, index 2 starts as an empty ImageItem and
        // ProfileLoader is started; onPostLoad fills that slot in.
        if (profileImageFile.exists()) {
            this.coverItems!!.add(ImageItem(arrayOf(Uri.parse(profileImageFile.path))))
        } else {
            this.coverItems!!.add(ImageItem(arrayOf<Uri>()))
            val profileLoader = ProfileLoader(this, this)
            profileLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserProfile.getInstance(this).id)
        }

        this.coverItems!!.add(TextItem(UserProfile.getInstance(this).name))

        if (diary!!.creationDate != null) {
            val date = Util.getPrettyDate(diary!!.creationDate as java.util.Date)
            this.coverItems!!.add(TextItem(date))
        } else {
            this.coverItems!!.add(TextItem(""))
        }

        if (diary!!.status == null) {
            diary!!.status = "public"
        }

        this.coverItems!!.add(TextItem(diary!!.status))


        var diaryDescription = diary!!.description

        if (diaryDescription == null || diaryDescription == "") {
            diaryDescription = this.getString(R.string.tap_to_edit_diary_description)
        }

        this.coverItems!!.add(TextItem(diaryDescription))

        //placeholder upload status, replaced once the status has been read
        this.coverItems!!.add(UploadStatusItem(UploadStatusItem.STATUS_UNKNOWN))

        return PageListItem(this.coverItems as List<Item>)
    }

    /**
     * Ignores success and checks the local profile image file again; if it exists, slot 2 of the
     * cover row is replaced and the cover is re-bound.
     */
    override fun onPostLoad(success: Boolean, data: Bundle) {
        val profileImagePath = UserProfile.getInstance(this).localProfileImage
        if (profileImagePath != null) {
            val imageFile = File(profileImagePath)
            if (imageFile.exists()) {
                pageListItems!![0].set(2, ImageItem(arrayOf(Uri.parse(imageFile.path))))
                pageListAdapter!!.notifyItemChanged(0)
            }
        }
    }

    /**
     * The row comes from the bundle the picker was given. The info text is updated first, then the
     * page gets the new creation date and is saved.
     */
    override fun onDatePicked(c: Calendar, data: Bundle?) {
        Log.i(App.LOG_I, "done edit page date")

        val position = data!!.getInt("itemPosition", -1)
        if (position == -1) {
            Log.wtf(App.LOG_I, "position is undefined")
            return
        }

        Log.i(App.LOG_I, "position $position")

        val pageInfoItemText = Util.getPrettyDate(c.time)

        pageListItems!![position].firstItem!!.text = pageInfoItemText
        pageListAdapter!!.notifyItemChanged(position)

        val pageIndex = pageListItems!![position].pageIndex
        diary!!.getPage(pageIndex).setCreationDate(Date.newDate(c.time), changeObserver as Observer)
        writePage(pageIndex)
        enablePublishButton()
    }

    /**
     * The branches are separate if blocks keyed by request code; most expect RESULT_OK and a row
     * position in the extras.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == EDIT_DIARY_COVER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                val position = data!!.getIntExtra("itemPosition", -1)

                if (position == -1) {
                    Log.wtf(App.LOG_I, "position is defined")
                    return
                } else {
                    Log.i(App.LOG_I, "position is $position")
                }

                // Paths become file URIs; coverUris[0] is used below, so at least one image must
                // have been selected.
                val coverUris = retrieveSelectedImageUri(data)

                this.coverItems!![0] = ImageItem(coverUris)


                this.pageListItems!![0] = PageListItem(this.coverItems as List<Item>)

                pageListAdapter!!.notifyItemChanged(0)

                if (Util.Uri.isFileExists(coverUris[0])) {
                    // The header image fades in only if it is still fully transparent, meaning no
                    // cached cover was shown at load time.
                    if (java.lang.Float.compare(this.coverImage!!.alpha, 0.0f) == 0) {
                        this.coverImage!!.animate()
                                .alpha(1.0f)
                                .setDuration(Util.getConfigShortAnimTime(this).toLong())
                    }

                    try {
                        Glide.with(this)
                                .load(coverUris[0])
                                .centerCrop()
                                .crossFade()
                                .into(this.coverImage!!)
                    } catch (e: Exception) {
                    }

                }

                // The diary is saved with its new cover and the cover is cached; then the diary is
                // marked, published and flagged as modified.
                diary!!.coverUri = coverUris[0]
                diaryWriter = DiaryWriter(this, this.diary!!, EDIT_DIARY_COVER_REQUEST)
                diaryWriter!!.execute()

                val imageCacher = ImageCacher.Worker(this)
                val bundle = Bundle()
                bundle.putString("diaryId", diary!!.id)

                bundle.putString("path", Util.Uri.getPath(coverUris[0]))
                imageCacher.execute(
                        AppAsyncTask.Param.newInstance(CREATE_IMAGE_CACHE, bundle, this)
                )

                enablePublishButton()
                publishDiary()
                modified = true

            }
        }

        if (requestCode == ADD_PIC_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                val position = data!!.getIntExtra("itemPosition", -1)

                if (position == -1) {
                    Log.wtf(App.LOG_I, "position is defined")
                    return
                }
                var pageIndex: Int
                var itemIndex: Int

                val selectedUris = retrieveSelectedImageUri(data)

                // setLocationFromUri is called on the new item so it can take a location from the
                // selected images.
                val imageItem = ImageItem(selectedUris)

                //check if the new image selection can place location
                imageItem.setLocationFromUri()


                pageIndex = pageListItems!![position].pageIndex
                itemIndex = pageListItems!![position].itemIndex

                // The placeholder row becomes the image row; later rows of the same page move up
                // one item index, and the Page gets the URIs at itemIndex.
                pageListItems!![position] = PageListItem(pageIndex, itemIndex, imageItem)

                updatePageListItemItemIndex(position, pageIndex)

                pageListAdapter!!.notifyItemChanged(position)

                diary!!.getPage(pageIndex).addItem(itemIndex, selectedUris, changeObserver as Observer)
                writePage(pageIndex)

                enablePublishButton()

                cacheImage(data)

            }
        }

        if (requestCode == SET_PAGE_LOC_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                val position = data!!.getIntExtra("itemPosition", -1)

                if (position == -1) {
                    Log.wtf(App.LOG_I, "position is defined")
                    return
                }

                // A null location ends the branch before anything changes.
                val changedLocation = data.getParcelableExtra<Location>("location")
                if (changedLocation == null) {
                    Log.wtf(App.LOG_I, "location is null")
                    return
                }
                (pageListItems!![position].firstItem as PageInfoItem).location = changedLocation
                pageListAdapter!!.notifyItemChanged(position)

                val pageIndex = pageListItems!![position].pageIndex
                diary!!.getPage(pageIndex).setLocation(changedLocation, changeObserver as Observer)
                writePage(pageIndex)
                enablePublishButton()
            }
        }

        if (requestCode == SET_ITEM_LOC_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                val position = data!!.getIntExtra("itemPosition", -1)

                if (position == -1) {
                    Log.wtf(App.LOG_I, "position is defined")
                    return
                }

                val changedLocation = data.getParcelableExtra<Location>("location")

                if (changedLocation == null) {
                    Log.wtf(App.LOG_I, "location is null")
                    return
                }
                (pageListItems!![position].firstItem as ImageItem).setLocation(changedLocation)
                pageListAdapter!!.notifyItemChanged(position)

                var pageIndex = pageListItems!![position].pageIndex
                val itemIndex = pageListItems!![position].itemIndex
                val imageItem = (diary!!.getPage(pageIndex).getItemAt(itemIndex) as ImageItem)
                imageItem.location = changedLocation
                diary!!.getPage(pageIndex).setItem(itemIndex, imageItem, changeObserver as Observer)
                writePage(pageIndex)
                enablePublishButton()
            }
        }

        if (requestCode == EDIT_PIC_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                val bundle = data!!.extras

                if (bundle == null) {
                    Log.wtf(App.LOG_I, "item position invalid")
                    return
                }

                val position = bundle.getInt("itemPosition", -1)

                var pageIndex = -1
                var itemIndex = -1

                if (position == -1) {
                    Log.wtf(App.LOG_I, "item position -1")
                    return
                }

                // The new selection replaces the row item's URIs and then the page item's, and
                // setLocationFromUri runs on both.
                val selectedUris = retrieveSelectedImageUri(data)

                (pageListItems!![position]
                        .firstItem as ImageItem).setUris(selectedUris)

                //reinitialize location here.
                (pageListItems!![position]
                        .firstItem as ImageItem).setLocationFromUri()


                pageListAdapter!!.notifyItemChanged(position)

                pageIndex = pageListItems!![position].pageIndex
                itemIndex = pageListItems!![position].itemIndex

                val imageItem = (diary!!.getPage(pageIndex).getItemAt(itemIndex) as ImageItem)
                (imageItem).setUris(selectedUris)
                imageItem.setLocationFromUri()
                diary!!.getPage(pageIndex).setItem(itemIndex, imageItem, changeObserver as Observer)
                writePage(pageIndex)

                enablePublishButton()

                cacheImage(data)

            }
        }

        // A new page from the entry editor makes the whole diary be read again with
        // READ_DIARY_REQUEST, shown as loading through the spinner and list alpha; the diary is
        // then marked and published.
        if (requestCode == ADD_PAGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                loadingSpinner!!.alpha = 1.0f
                recyclerView!!.alpha = 0.0f
                diaryReader = DiaryReader(this, this.diary!!.id, READ_DIARY_REQUEST)
                diaryReader!!.execute()

                enablePublishButton()

                publishDiary()
            }
        }

        if (requestCode == VIEW_DIARY_MAP) {
            // The map result's resultCode is not checked: any row position it returns is scrolled
            // to the top, if the list exists.
            if (data == null || data.getIntExtra("itemPosition", -1) == -1) {
                Log.wtf(App.LOG_I, "pageIndex is not defined")
                return
            }
            if (this.recyclerLayoutManager == null) {
                Log.i(App.LOG_I, "layout manager is not ready")
                return
            }

            this.recyclerLayoutManager!!.scrollToPositionWithOffset(data.getIntExtra("itemPosition", -1), 0)
        }

        // Diary edits and diary property edits both re-read with EDIT_DIARY_REQUEST, which also
        // makes onPostRead publish.
        if (requestCode == EDIT_DIARY_REQUEST) {
            if (resultCode == RESULT_OK) {
                diaryReader = DiaryReader(this, this.diary!!.id, EDIT_DIARY_REQUEST)
                diaryReader!!.execute()
            }
        }

        if (requestCode == EDIT_DIARY_PROPERTIES_REQUEST) {
            if (resultCode == RESULT_OK) {
                diaryReader = DiaryReader(this, this.diary!!.id, EDIT_DIARY_REQUEST)
                diaryReader!!.execute()
            }
        }
    }

    /**
     * Hands the selected paths and the diary id to the image cache worker.
     */
    private fun cacheImage(data: Intent): Unit {
        val paths = retrieveSelectedImagePath(data)
        val imageCacher = ImageCacher.Worker(this)
        val bundle = Bundle()
        bundle.putString("diaryId", diary!!.id)
        bundle.putStringArray("paths", paths)
        imageCacher.execute(
                AppAsyncTask.Param.newInstance(CREATE_IMAGE_CACHE, bundle, this)
        )
    }

    /**
     * Saves one page asynchronously; the result comes back to onPostWrite(Boolean?).
     */
    private fun writePage(pageIndex: Int) {
        PageWriter(this,
                diary!!.getPage(pageIndex),
                this).execute()
    }

    /**
     * Writes a change record for one page; the result comes back to onResult.
     */
    private fun writePageChange(pageIndex: Int): Unit {
        PageChangeWriter(this, diary!!.getPage(pageIndex), this).execute()
    }

    /**
     * startPosition is the empty box's index, so the new rows go in front of it. With 20 rows, the
     * box at 19 and a 3-item page, 4 rows are added, size becomes 24 and 24 - 1 - 19 = 4 rows are
     * reported as inserted.
     */
    override fun onPostReadPage(requestCode: Int, page: Page, data: Bundle) {
        if (requestCode == ADD_PAGE_REQUEST) {
            //add the new page into the list, before the empty box at the end.
            val pageIndex = data.getInt("pageIndex", -1)

            if (pageIndex == -1) {
                Log.wtf(App.LOG_I, "pageIndex is undefined")
                return
            }

            //need to find out the start position to put the new created page.
            val startPosition = pageListItems!!.size - 1
            addPageIntoPageListItem(pageIndex, page, startPosition)
            val size = pageListItems!!.size - 1 - startPosition
            pageListAdapter!!.notifyItemRangeInserted(startPosition, size)
            pageListAdapter!!.notifyItemRangeChanged(startPosition, pageListItems!!.size)


            recyclerLayoutManager!!.scrollToPositionWithOffset(pageListItems!!.size - 1, 0)


            // The page replaces an existing slot, so pageIndex must already exist in diary.pages;
            // the diary is then saved.
            diary!!.pages[pageIndex] = page
            DiaryWriter(this, diary!!, ADD_PAGE_REQUEST).execute()
        }
    }

    override fun pageChangeFolderOnFileCreate(pagePosition: Int, uploadStatus: Boolean) {
        Log.i(App.LOG_I, "pageChangeFolderOnFileCreate")
        this.updatePageStatus(pagePosition, uploadStatus)

    }

    override fun pageChangeFolderOnFileDelete(pagePosition: Int, uploadStatus: Boolean) {
        Log.i(App.LOG_I, "pageChangeFolderOnFileDelete")
        this.updatePageStatus(pagePosition, uploadStatus)

    }

    /**
     * Runs on the UI thread because it changes diary pages and notifies the adapter. An index
     * outside diary.pages is only logged; otherwise the page's status is set and each of its rows
     * is re-bound.
     */
    private fun updatePageStatus(pagePosition: Int, uploadStatus: Boolean) {
        runOnUiThread {
            if (pagePosition < diary!!.pages.size) {
                val builder = StringBuilder()
                builder.append(diary!!.pages[pagePosition].name)
                if (uploadStatus) {
                    builder.append(" upload status = STATUS_UPLOADED")
                    diary!!.pages[pagePosition].setStatus(Page.STATUS_UPLOADED)
                } else {
                    builder.append(" upload status = STATUS_PENDING_UPLOAD")
                    diary!!.pages[pagePosition].setStatus(Page.STATUS_PENDING_UPLOAD)
                }
                Log.i(App.LOG_I, builder.toString())
                for (i in 1..pageListItems!!.size - 1) {
                    if (pageListItems!![i].pageIndex == pagePosition) {
                        pageListAdapter!!.notifyItemChanged(i)
                    }
                }
            } else {
                Log.wtf(App.LOG_I, "Invalid page index triggered file observer")
            }
        }
    }

    /**
     * Stores the server's diary, which may be null; when one is known, the device subscribes to
     * that diary's messaging topic.
     */
    override fun onPostRead(result: WebDiary?, data: Bundle) {
        this.webDiary = result
        if (this.webDiary != null) {
            val topic = CloudMessaging.Topic.getDiaryTopic(this.webDiary!!.diaryId)
            Log.i(App.LOG_I, "subscribing topic $topic")
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        }
    }

    /**
     * Each press handles only the first case that applies: an open text edit is cancelled, then
     * unpublished changes get a publish prompt, then the feedback sheet is shown once, and only
     * after that does the activity finish.
     */
    override fun onBackPressed() {

        Log.i(App.LOG_I, "page list back button is clicked.")

        if (this.recyclerLayoutManager != null && !recyclerLayoutManager!!.isScrollEnabled) {
            // Non-null text means an existing item is being edited, so its original text is
            // restored; null means a new item, which is removed.
            if (this.currentEditableText!!.text != null) {
                onEditableTextItemCancel(this.currentEditableText!!.itemPosition, this.currentEditableText!!.text)
            } else {
                onNewTextItemCancel(this.currentEditableText!!.itemPosition)
            }
        } else if (toPublish && Connectivity.isInternetConnected(this) && publishSnackbar == null) {
            publishSnackbar = Snackbar.make(findViewById<View>(R.id.fabMenu), "Publish changes?", Snackbar.LENGTH_INDEFINITE)
            publishSnackbar!!.setAction("Publish") { publishDiary() }
            publishSnackbar!!.show()
        } else if (UserProfile.getInstance(this).showFeedbackFlag && feedbackBottomSheet == null){
            feedbackBottomSheet = FeedbackBottomSheet()
            feedbackBottomSheet!!.show(this.supportFragmentManager, "feedback")
        } else {
            if (modified) {
                setResult(Activity.RESULT_OK)
            }

            // The feedback counter is incremented only on a real exit through this branch.
            UserProfile.getInstance(this).incrementShowFeedbackCounter()
            finish()
        }
    }

    /**
     * Uploader callback, answered by cancelling the app's scheduled diary upload job.
     */
    override fun waitForSchedulerToReady() = App.cancelUploadDiaryJob(this)

    override fun onItemShareClick(v: View, position: Int, uploadStatus: Int) {
    }

    /**
     * PageWriter result: only a failure is shown.
     */
    override fun onPostWrite(result: Boolean?) {
        if (!result!!) {
            Snackbar.make(findViewById<View>(R.id.fabMenu), "Save error", Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onResult(success: Boolean, reason: String?) {
        if (!success) {
            Log.wtf(App.LOG_I, "failed to write change file. ${reason?:""}")
        }
    }

    /**
     * A touch outside the FAB menu's on-screen bounds collapses an expanded menu at once; raw
     * coordinates are used because the rectangle is in screen space, and the event is then
     * dispatched as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val rect = Rect()
        val fabMenu = findViewById<FloatingActionsMenu>(R.id.fabMenu)
        fabMenu.getGlobalVisibleRect(rect)
        if (!rect.contains(ev!!.rawX.toInt(), ev!!.rawY.toInt())){
            if (findViewById<FloatingActionsMenu>(R.id.fabMenu).isExpanded){
                findViewById<FloatingActionsMenu>(R.id.fabMenu).collapseImmediately()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Request codes shared by onActivityResult, onPostRead and onPostTask; they must stay
     * distinct. EDIT_DIARY_COVER_REQUEST is also used as the request code for the cover's
     * DiaryWriter.
     */
    companion object {
        private val ADD_PAGE_REQUEST = 0x02
        val REMOVE_PAGE_REQUEST = 0x03
        private var VIEW_DIARY_MAP = 0x06
        private var EDIT_DIARY_REQUEST = 0x07
        private var READ_DIARY_REQUEST = 0x08
        private var EDIT_PIC_REQUEST = 0x09
        private var SET_ITEM_LOC_REQUEST = 0x0a
        private var SET_PAGE_LOC_REQUEST = 0x0b
        private var ADD_PIC_REQUEST = 0x0c
        val EDIT_DIARY_COVER_REQUEST = 0x0d
        private var PUBLISH_STATUS_REQUEST = 0x0f

        /**
         * Id for the guided tour sequence shown by showTutor.
         */
        private val SHOWCASE_ID = "showcase7"
        private var CREATE_IMAGE_CACHE = 0x010

        /**
         * Intent extra key: when true, the diary is published once the first load has finished.
         */
        val PUBLISH_REQUEST = "publishRequest"

        private val FEEDBACK_REQUEST = 0x011

        private val EDIT_DIARY_PROPERTIES_REQUEST = 0x012

        fun retrieveSelectedImageUri(data: Intent): Array<Uri?> {

            val paths = data.getStringArrayExtra("all_path")
            val allUris = ArrayList<Uri>(paths.size)

            for (i in paths.indices) {
                allUris.add(Uri.parse("file://" + paths[i]))
            }

            return allUris.toArray(arrayOfNulls<Uri>(allUris.size))
        }

        /**
         * Returns the raw "all_path" array, which cacheImage passes on to the image cache worker.
         */
        fun retrieveSelectedImagePath(data: Intent): Array<String?> {
            return data.getStringArrayExtra("all_path")
        }

    }


}
