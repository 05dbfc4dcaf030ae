/*
 * Shows one diary to a viewer who must log in before doing most things with it. onCreate fills the
 * header from the DiaryJson passed in, then asks the server for the full record. Each server reply
 * comes back through onComplete, which branches on the request code. The diary reply builds
 * coverItem and the rows held in pageListItems, sets a new adapter, and only then starts the
 * follow-status, love-status and author-profile requests, because their handlers write into
 * coverItem and that adapter. Most taps on items, the author and the love and follow buttons go to
 * showLogin, which opens the login screen and finishes this one.
 */
package cc.jalralix.trav.explore.diary;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.CloudMessaging;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.login.LoginAct;
import cc.jalralix.trav.map.DiaryMapAct;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.page.ImageItem;
import cc.jalralix.trav.page.Item;
import cc.jalralix.trav.page.PageInfoItem;
import cc.jalralix.trav.page.TextItem;
import cc.jalralix.trav.pageList.CoverItem;
import cc.jalralix.trav.pageList.FollowStatusItem;
import cc.jalralix.trav.pageList.ListItem;
import cc.jalralix.trav.pageList.LoveStatusItem;
import cc.jalralix.trav.pageList.PageListItem;
import cc.jalralix.trav.pageList.ServerDiaryReader;
import cc.jalralix.trav.pageList.WebDiary;
import cc.jalralix.trav.profile.JournalActionCache;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.traveller.TravellerAct;
import cc.jalralix.trav.util.UILoader;
import cc.jalralix.trav.util.Util;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import world.trav.App;
import world.trav.uicomponent.FeedbackBottomSheet;
import world.trav.util.Log;

public class ViewJournalDeepLinkAct extends AppCompatActivity implements ServerRequest.Callback, ViewJournalAdapter.Callback, ServerDiaryReader.Callback, SwipeRefreshLayout.OnRefreshListener, FeedbackBottomSheet.Callback, LoveUserBottomSheet.Callback, ItemMenuFragment.Callback {
    /**
     * Request codes. ServerRequest hands them back to onComplete, which picks a branch by code,
     * and VIEW_DIARY_MAP is also the startActivityForResult code that onActivityResult checks.
     */
    private static final int DIARY_REQUEST = 1;
    private static final int DIARY_LOVE_STATUS_REQUEST = 2;
    private static final int LOVE_DIARY_REQUEST = 3;
    private static final int UNLOVE_DIARY_REQUEST = 4;
    private static final int DIARY_USERPROFILE_REQUEST = 5;
    private static final int VIEW_DIARY_MAP = 6;
    private static final int FEEDBACK_REQUEST = 7;
    private static final int DIARY_FOLLOW_STATUS_REQUEST = 8;
    private static final int FOLLOW_DIARY_REQUEST = 9;
    private static final int LOVE_ITEM_REQUEST = 10;
    private static final int COMMENT_ITEM_REQUEST = 11;
    // bottom sheet UI
    private FeedbackBottomSheet feedbackBottomSheet;
    // recycler view
    private ViewJournalAdapter diaryAdapter;
    // diary
    public static String INVITE_FOLLOW = "inviteFollow";
    /**
     * Intent extra keys. If either flag is true, the diary is fetched through the
     * bypass_privacy_check endpoint and following uses the follow_private endpoint.
     */
    public static String INVITED = "invited";
    public boolean inviteFollow = false;
    public boolean invited = false;
    /**
     * Summary of the diary from the intent or the saved state. Its id goes into every endpoint,
     * and its fields fill the header before the server replies.
     */
    private DiaryJson diaryJson;
    /**
     * Full diary record parsed from the diary reply. It stays null until the first successful
     * parse, and the cover, love and profile code reads it.
     */
    private MobileDiaryJson mobileDiaryJson;
    // json
    private MobileDiaryLoveStatusJson mobileDiaryLoveStatusJson;
    /**
     * Holds whichever of the love-status and follow-status requests was started last, since
     * executeDiaryFollowRequest assigns this field as well.
     */
    private ServerRequest diaryLoveStatusRequest;
    private JournalActionCache journalActionCache;
    // recycler view items
    private ArrayList<ListItem> pageListItems;
    /**
     * The same object sits at position 0 of pageListItems. Handlers change its fields, put it back
     * at 0 and call notifyItemChanged(0), so only the header row is rebound.
     */
    private CoverItem coverItem;
    // layout
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the app bar callbacks check it
     * before toggling.
     */
    private MenuItem menuChooseDate;
    private ImageView profileImage;
    private TextView profileName;
    private TextView journalNameView;
    private TextView journalDate;
    private TextView journalDescription;
    private TextView coverFollowText;
    private ImageView downArrow;
    private ProgressBar progressBar;
    private ImageView journalCover;
    private ImageView coverFollowView;
    // recycler view
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Parallel lists. dates holds each distinct formatted page date in the order it first appears,
     * and the same index in dateToPageIndex holds the adapter position of that date's first page
     * row. showDateList uses them to map a picked entry to a scroll position.
     */
    private final ArrayList<String> dates = new ArrayList<>();
    private final ArrayList<Integer> dateToPageIndex = new ArrayList<>();

    /**
     * People who loved the diary. When the current user is among them, that user is moved to the
     * front. The list decides whether the cover's love-user list is clickable.
     */
    private ArrayList<DiaryJson.User> loveUsers;

    // swipe resfresh
    private SwipeRefreshLayout swipeRefresh;
    // UI Loader
    private UILoader uiLoader;
    /**
     * Short animation duration from Util, used for the fades that run once data arrives.
     */
    private int animeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_journal);

        // A saved diary comes before the intent extra, so a recreated activity keeps the diary it
        // was showing. The invite flags below are always read from the intent.
        if(savedInstanceState != null && savedInstanceState.getParcelable(App.Companion.getDIARY()) != null){
            diaryJson = savedInstanceState.getParcelable(App.Companion.getDIARY());
            if(diaryJson != null) Log.i(App.Companion.getLOG_I(), "storing instance state "+diaryJson.toString());
        } else {
            Log.i(App.Companion.getLOG_I(), "getting diary from intent");
            diaryJson = getIntent().getParcelableExtra(App.Companion.getDIARY());
        }
        // check for invited/inviteFollow
        inviteFollow = getIntent().getBooleanExtra(INVITE_FOLLOW, false);
        invited = getIntent().getBooleanExtra(INVITED, false);

        // app bar
        appBar = (AppBarLayout)findViewById(R.id.app_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // offset is 0 when the bar is fully open. It equals minus (bar height minus toolbar
        // height) when the bar is fully closed: with a 600 px bar and a 150 px toolbar, that is
        // -450. Any other value counts as a move in between.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (offset == 0) {
                    // expanded
                    onAppbarExpanded();
                } else if (offset == -appBar.getHeight() + toolbar.getHeight()){
                    // collapsed
                    Log.i(App.Companion.getLOG_I(),"appbar collapsed.");
                    onAppbarCollapsed();
                } else {
                    // expanding
                    onAppbarExpanding();
                }
            }
        });

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        // share fab
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The share button stays hidden and fully transparent until onAppbarCollapsed shows it.
        fab.setVisibility(View.GONE);
        fab.setAlpha(0);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        // set loader to top center
        CoordinatorLayout.LayoutParams coordinatorLayoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        // Pins the spinner and the error view to the top centre of the coordinator layout.
        coordinatorLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        findViewById(R.id.loading_spinner).setLayoutParams(coordinatorLayoutParams);
        findViewById(R.id.loading_error_container).setLayoutParams(coordinatorLayoutParams);
        // This local variable hides the uiLoader field. It is the container view that the UILoader
        // built below wraps.
        View uiLoader = findViewById(R.id.loading_container);

        // recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.page_list);
        // use a linear layout manager
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // toolbar set text
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.scrolling_title_style);
        // The expanded title is made transparent and set to a space. The diary name only appears
        // once onAppbarCollapsed sets the title.
        collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent));
        collapsingToolbarLayout.setTitle(" ");

        // swipe refresh
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        // construct UI loader
        this.uiLoader = new UILoader(this, uiLoader, swipeRefresh);
        // The loader shows until the diary reply arrives. That reply either shows the content or
        // shows an error with a retry button.
        this.uiLoader.showLoader();

        // get animation time
        animeTime = Util.getConfigShortAnimTime(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        downArrow = (ImageView) findViewById(R.id.downArrow);
        // The arrow starts invisible and fades in once the diary reply has been parsed.
        downArrow.setAlpha(0f);

        // The header is filled from the intent data first, so it shows something before the
        // request returns. fillCover later overwrites it with server values.
        assignCover();
        // execute diary request
        executeDiaryRequest();
    }

    /**
     * Reads diaryJson directly, so it must be non-null here. Glide errors are caught and ignored,
     * which leaves the image view as it was. The follow and love buttons get listeners that lead
     * to login, and the share buttons share a link.
     */
    private void assignCover(){
        journalCover = (ImageView) findViewById(R.id.journalCover);
        if(diaryJson.picUri != null){
            // start cover picture animation
            try{
                Glide.with(this)
                        .load(diaryJson.picUri)
                        .crossFade()
                        .centerCrop()
                        .into(journalCover);
            } catch (Exception e){
                // do nothing
            }
        }


        journalNameView = (TextView) findViewById(R.id.journalName);
        if(diaryJson.name != null){
            journalNameView.setText(diaryJson.name);
        } else {
            journalNameView.setText("");
        }

        journalDate = (TextView) findViewById(R.id.journalDate);
        // formatDate returns an empty string for text it cannot parse, so a bad date shows as a
        // blank label.
        if(diaryJson.createDate != null){
            String strDate = formatDate(diaryJson.createDate);
            journalDate.setText(strDate);
        } else {
            journalDate.setText("");
        }

        profileImage = (ImageView) findViewById(R.id.profileImage);
        // The author photo only loads when both the user and the picture are present. Otherwise
        // the view is made invisible until the profile reply fades it back in.
        if(diaryJson.user != null && diaryJson.user.picture != null){
            // start cover picture animation
            try{
                Glide.with(this)
                        .load(diaryJson.user.picture)
                        .crossFade()
                        .centerCrop()
                        .into(profileImage);
            } catch (Exception e){
                // do nothing
            }
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCoverAuthorClick();
                }
            });
        } else {
            profileImage.setAlpha(0f);
        }

        profileName = (TextView) findViewById(R.id.profileName);
        if(diaryJson.user != null && diaryJson.user.name != null){
            profileName.setText(diaryJson.user.name);
            profileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCoverAuthorClick();
                }
            });
        } else {
            profileName.setText("");
        }

        journalDescription = (TextView) findViewById(R.id.journalDescription);
        if(diaryJson.description != null){
            journalDescription.setText(diaryJson.description);
        } else {
            journalDescription.setText("");
        }

        // follow and share
        coverFollowView = (ImageView) findViewById(R.id.coverFollowView);
        coverFollowText = (TextView) findViewById(R.id.followText);
        journalActionCache = JournalActionCache.getInstance(this);

        // The follow highlight comes from the locally cached follow state, not from the server.
        // The server's follow status is applied later in onComplete.
        if(journalActionCache != null ? journalActionCache.getFollowDiary(diaryJson.id) : false){
            coverFollowView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            coverFollowText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        }

        coverFollowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollowViewClick();
            }
        });
        coverFollowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollowViewClick();
            }
        });

        ImageView loveCoverView = (ImageView) findViewById(R.id.loveCoverView);
        TextView loveText = (TextView) findViewById(R.id.loveText);
        // The love highlight likewise comes from the cache's stored love state for this diary id.
        if(journalActionCache.getLoveDiary(diaryJson.id)){
            loveCoverView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            loveText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
        loveCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoveViewClick();
            }
        });
        loveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoveViewClick();
            }
        });

        ImageView shareIconView = (ImageView) findViewById(R.id.shareIconView);
        TextView shareText = (TextView) findViewById(R.id.shareText);
        shareIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        TextView numberViewsLabel = (TextView) findViewById(R.id.numberViewsLabel);
        // A zero view count shows no label. Other counts go through Util.getPrettyNumber, followed
        // by the localised word.
        if( diaryJson.view_count != 0 ){
            numberViewsLabel.setText(Util.getPrettyNumber(diaryJson.view_count) + " " + getString(R.string.views));
        } else {
            numberViewsLabel.setText("");
        }
    }

    /**
     * Opens the author's traveller screen. Once the profile reply arrives, these listeners are
     * replaced by ones that call onAuthorClick instead.
     */
    private void onCoverAuthorClick(){
        if(diaryJson.user != null) {
            startTravellerAct(diaryJson.user);
        }
    }

    /**
     * While the bar is between states, the date menu is hidden and the title is cleared, so the
     * name does not overlap the expanded header.
     */
    private void onAppbarExpanding(){
        if( menuChooseDate !=null ) menuChooseDate.setVisible(false);
        collapsingToolbarLayout.setTitle("");
    }

    /**
     * When fully collapsed, the date picker shows, the toolbar takes the diary name, and the share
     * button is made visible and faded in.
     */
    private void onAppbarCollapsed(){
        if( menuChooseDate !=null ) menuChooseDate.setVisible(true);
        if (diaryJson != null && collapsingToolbarLayout != null) collapsingToolbarLayout.setTitle(diaryJson.name);
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
            fab.animate().alpha(1f).setDuration(Util.getConfigShortAnimTime(this));
        }
    }

    /**
     * Only fades the button out. Its visibility stays VISIBLE once it has been shown.
     */
    private void onAppbarExpanded(){
        if(fab != null) fab.animate().alpha(0f).setDuration(Util.getConfigShortAnimTime(this));
    }

    /**
     * Asks for the current user's love status. The reply is handled in the
     * DIARY_LOVE_STATUS_REQUEST branch of onComplete.
     */
    private void executeDiaryLoveRequest(){
        diaryLoveStatusRequest = new ServerRequest(this, DIARY_LOVE_STATUS_REQUEST, this);
        ServerRequest.Task taskReq = new ServerRequest.Task();
        taskReq.api = "api/m/user/"+UserProfile.getInstance(this).getId()+"/diary/"+diaryJson.id+"/love_status";
        diaryLoveStatusRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskReq);
    }

    /**
     * Plain invocations fetch "api/diary/{id}". Invited viewers fetch
     * "api/diary/{id}/bypass_privacy_check". The reply goes to the DIARY_REQUEST branch.
     */
    private void executeDiaryRequest(){
        ServerRequest request = new ServerRequest(this, DIARY_REQUEST, this);
        ServerRequest.Task taskReq = new ServerRequest.Task();

        if( !inviteFollow && !invited ){
            taskReq.api = "api/diary/"+diaryJson.id;
        } else {
            taskReq.api = "api/diary/"+diaryJson.id+"/bypass_privacy_check";
        }

        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskReq);
    }

    /**
     * Only the diary summary is saved. The full record and the status values are fetched again
     * when onCreate runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(diaryJson != null){
            Log.i(App.Companion.getLOG_I(), "saving instance state "+diaryJson.toString());
            outState.putParcelable(App.Companion.getDIARY(), diaryJson);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.diaryact_menu, menu);
        // Kept so that the app bar callbacks can show or hide the date picker.
        menuChooseDate = menu.findItem(R.id.action_choose_date);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Passes the full record to the map screen, which may return an itemPosition that
        // onActivityResult scrolls to.
        if (id == R.id.action_show_diary_map) {
            Intent i = new Intent(this, DiaryMapAct.class);
            i.putExtra("mobileDiary", mobileDiaryJson);
            startActivityForResult(i, VIEW_DIARY_MAP);
        }

        // This branch does not return, so the call still reaches super.onOptionsItemSelected.
        if (id == R.id.action_choose_date) {
            showDateList();
        }

        // handle home button
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog lists dates in their stored order. The picked index looks up dateToPageIndex. If
     * "A" starts at row 1 and "B" at row 4, picking "B" scrolls row 4 to the top.
     */
    private void showDateList() {
        String[] dateArray = dates.toArray(new String[dates.size()]);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_date)
                .setItems(dateArray, new DialogInterface.OnClickListener() {
                    // The id here is the picked index in dateArray, not a view id.
                    public void onClick(DialogInterface dialog, int id) {
                        // scroll to the first list item of the chosen date
                        linearLayoutManager.scrollToPositionWithOffset(dateToPageIndex.get(id), 0);
                    }
                })
                .create()
                .show();
    }

    /**
     * Shares the public web link built by ServerRequest.buildUrl for "diary/{id}" through the
     * system chooser, as plain text.
     */
    private void share(){
        String url = ServerRequest.buildUrl(this, "diary/"+diaryJson.id);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_via)));
    }

    /**
     * One callback serves every ServerRequest started here. The request-code branches are separate
     * if statements, and each matches at most one code.
     */
    @Override
    public void onComplete(int request, Boolean success, Bundle dataBundle) {
        if( request == DIARY_REQUEST ){
            // A failure shows an error with a retry button that starts the diary request again.
            if(!success) {
                Log.i(App.Companion.getLOG_I(), "Unable to retrieve diary");
                uiLoader.showLoadError("Unable to retrieve diary", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        executeDiaryRequest();
                    }
                });
                return;
            }
            String returnString = dataBundle.getString("returnString");
            if( returnString == null ){
                Snackbar.make(toolbar, "Unable to retrieve diary", Snackbar.LENGTH_LONG).show();
                return;
            }

            // return string can be "[]" (server returns must be array instead of object)
            if(returnString.equals("[]")) {
                // An empty JSON array means there is no diary to show. The loader switches to
                // content without an adapter, and a snackbar that stays until dismissed explains
                // why.
                Snackbar.make(toolbar, "diary is either not exist, has been removed or no longer public visible", Snackbar.LENGTH_INDEFINITE).show();
                this.uiLoader.showContent();
                return;
            }

            try{
                // If parsing fails, the handler returns before uiLoader.showContent, so the
                // loading state stays on screen.
                mobileDiaryJson = new Gson().fromJson(returnString, MobileDiaryJson.class);
            } catch (Exception e){
                Snackbar.make(toolbar, "Unable to parse diary", Snackbar.LENGTH_LONG).show();
                return;
            }

            Log.i(App.Companion.getLOG_I(), returnString);

            // retrieve diary success, show diary content
            this.downArrow.animate().alpha(1f).setDuration(animeTime);
            this.progressBar.animate().alpha(0f).setDuration(animeTime);

            swipeRefresh.setRefreshing(false);
            this.uiLoader.showContent();

            // Replaces the header's intent-based values with the server's cover, name, date and
            // about text.
            fillCover();

            // loveUsers must be built before buildCoverItem, which reads it to decide whether the
            // love-user list is clickable.
            if(mobileDiaryJson.love_users != null) {
                loveUsers = new ArrayList<>(Arrays.asList(mobileDiaryJson.love_users));
            } else {
                loveUsers = new ArrayList<>();
            }
            // move the current user to the front of the love list
            boolean currUserIsLoving = false;
            // The loop stops right after the removal, so the iterator never goes on over a changed
            // list. The current user is then added again at the front, built from the local
            // profile: for [A, me, B] the result is [me, A, B].
            for(DiaryJson.User user : loveUsers) {
                if( user.id.equals(UserProfile.getInstance(this).getId()) ){
                    currUserIsLoving = true;
                    loveUsers.remove(user);
                    break;
                }
            }
            if(currUserIsLoving) loveUsers.add(0, createCurrentUser());

            ArrayList<MobileDiaryJson.Page> pages = new ArrayList<>(Arrays.asList(mobileDiaryJson.pages));
            pageListItems = new ArrayList<>();
            // Cleared on every load, so a refresh does not append dates twice.
            dates.clear();
            dateToPageIndex.clear();
            // The cover is row 0. Passing pageListItems.size() as the index appends each page's
            // rows after everything added so far.
            ListItem coverItem = buildCoverItem();
            pageListItems.add(coverItem);
            for(int i = 0; i < pages.size(); i++) {
                MobileDiaryJson.Page page = pages.get(i);
                // Pages with id "dummy" produce no rows. i still counts them, so pageIndex stays
                // the position in the server's page array.
                if(page.id.equals("dummy")) continue;
                addPageIntoPageListItem(i, page, pageListItems.size());
            }
            // A trailing empty-box row ends the list after the last page.
            pageListItems.add(PageListItem.emptyBox());
            // Each successful load builds a new adapter over the new list and replaces the old
            // one.
            diaryAdapter = new ViewJournalAdapter(this, pageListItems);
            recyclerView.setAdapter(diaryAdapter);

            // These three requests start only after coverItem and diaryAdapter exist, because
            // their reply handlers update both.
            executeDiaryFollowRequest();
            executeDiaryLoveRequest();
            executeDiaryUserProfileRequest();
        }

        // Sets the cover's love state from love_status: 1 means loved, anything else means not yet
        // loved. The count comes from the diary record.
        if(request == DIARY_LOVE_STATUS_REQUEST){
            if(!success) {
                Snackbar.make(toolbar, "Unable to retrieve love status", Snackbar.LENGTH_LONG).show();
                return;
            }
            // get return string
            String returnString = dataBundle.getString("returnString");
            if( returnString == null ){
                Snackbar.make(toolbar, "Unable to retrieve love status", Snackbar.LENGTH_LONG).show();
                return;
            }
            Log.i(App.Companion.getLOG_I(), returnString);
            // parse return string
            mobileDiaryLoveStatusJson = new Gson().fromJson(returnString, MobileDiaryLoveStatusJson.class);

            // Returns early if the diary reply has not built the cover yet, in which case there is
            // nothing to update.
            if(coverItem == null) {
                return;
            }
            // update coverItem
            if(mobileDiaryLoveStatusJson.love_status == 1) {
                coverItem.loveStatus = new LoveStatusItem(LoveStatusItem.STATUS_LOVED, mobileDiaryJson.love_count);
            } else {
                coverItem.loveStatus = new LoveStatusItem(LoveStatusItem.STATUS_TO_LOVE, mobileDiaryJson.love_count);
            }

            if(loveUsers != null && loveUsers.size() > 0) {
                coverItem.setLoveUsersClickable(true);
            } else {
                coverItem.setLoveUsersClickable(false);
            }

            // Puts the updated cover back at row 0 and rebinds only that row.
            pageListItems.set(0, coverItem);
            diaryAdapter.notifyItemChanged(0);
        }

        // Sets the cover's follow state and, when the status is 1, the accent colour on the header
        // follow button.
        if(request == DIARY_FOLLOW_STATUS_REQUEST){
            if(!success) {
                Snackbar.make(toolbar, "Unable to retrieve follow status", Snackbar.LENGTH_LONG).show();
                return;
            }
            // get return string
            String returnString = dataBundle.getString("returnString");
            if( returnString == null ){
                Snackbar.make(toolbar, "Unable to retrieve follow status", Snackbar.LENGTH_LONG).show();
                return;
            }
            Log.i(App.Companion.getLOG_I(), "follow status "+returnString);
            // parse return string
            MobileDiaryFollowStatusJson mobileFolloStatusJson;
            try{
                mobileFolloStatusJson = new Gson().fromJson(returnString, MobileDiaryFollowStatusJson.class);
            } catch (Exception e){
                Snackbar.make(toolbar, "Unable to parse follow status", Snackbar.LENGTH_LONG).show();
                return;
            }

            // update coverItem
            if(mobileFolloStatusJson.follow_status == 1) {
                coverItem.followStatus = new FollowStatusItem(FollowStatusItem.STATUS_FOLLOWED);
            } else {
                coverItem.followStatus = new FollowStatusItem(FollowStatusItem.STATUS_TO_FOLLOW);
            }
            pageListItems.set(0, coverItem);
            diaryAdapter.notifyItemChanged(0);

            // update follow cover view
            if(mobileFolloStatusJson.follow_status == 1) {
                // Only adds the highlight. A status other than 1 leaves the header colours as
                // assignCover set them.
                coverFollowView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                coverFollowText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            }
        }

        // Replaces the cover's author placeholders with the fetched name and picture, and updates
        // the header's author views.
        if( request == DIARY_USERPROFILE_REQUEST ) {
            // get return string
            String returnString = dataBundle.getString("returnString");
            if( returnString == null ){
                Snackbar.make(toolbar, "Unable to retrieve user profile", Snackbar.LENGTH_LONG).show();
                return;
            }
            Log.i(App.Companion.getLOG_I(), returnString);
            // parse return string
            DiaryJson.User user = new Gson().fromJson(returnString, DiaryJson.User.class);


            // A missing picture becomes an empty URI array, the same placeholder buildCoverItem
            // uses.
            coverItem.profileImage = new ImageItem(user.picture != null ? new Uri[]{Uri.parse(user.picture)} : new Uri[0]);
            coverItem.profileName = new TextItem(user.name);

            if(loveUsers != null && loveUsers.size() > 0) {
                coverItem.setLoveUsersClickable(true);
            } else {
                coverItem.setLoveUsersClickable(false);
            }
            pageListItems.set(0, coverItem);
            diaryAdapter.notifyItemChanged(0);

            // Uri.parse throws NullPointerException for a null picture. The catch then skips the
            // fade-in and the listener swap, so the photo stays hidden.
            try{
                Glide
                        .with(ViewJournalDeepLinkAct.this)
                        .load(Uri.parse(user.picture))
                        .crossFade()
                        .centerCrop()
                        .into(profileImage);
                profileImage.animate().alpha(1f).setDuration(animeTime);
                // These listeners replace the ones set in assignCover, so after this a tap on the
                // author asks for login.
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAuthorClick();
                    }
                });
                profileName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAuthorClick();
                    }
                });
            } catch (Exception e){
                // do nothing
            }
            // Sits outside the try, so the name is shown even when the picture step throws.
            profileName.setText(user.name);
        }

        // The feedback reply is only logged. Nothing on screen changes.
        if(request == FEEDBACK_REQUEST){
            if(!success) {
                Log.wtf(App.Companion.getLOG_I(), "unable to send feedback");
                return;
            }
            String returnString = dataBundle.getString("returnString");
            if( returnString == null ){
                Log.wtf(App.Companion.getLOG_I(), "return string is empty");
                return;
            }
            Log.i(App.Companion.getLOG_I(), "feedback return string: "+returnString);
        }

        // if failed follow diary
        if(request == FOLLOW_DIARY_REQUEST){
            // Only a failed follow is rolled back. unSubscribeJournal sets "unfollow" in the
            // bundle, so a failed unfollow skips this branch. The rollback clears the cached
            // follow and resets the header button to white.
            if(!success && !dataBundle.getBoolean("unfollow", false)) {
                String diaryId = dataBundle.getString("diaryId");
                if(diaryId != null){
                    if(journalActionCache != null) journalActionCache.unfollowDiary(diaryId);
                    coverFollowView.setColorFilter(null);
                    coverFollowText.setTextColor(Color.WHITE);
                }
            }
        }

        // if failed love diary
        if(request == LOVE_DIARY_REQUEST){
            // When loving fails, the cached love is removed and the header's love button and text
            // go back to white.
            if(!success) {
                String diaryId = dataBundle.getString("diaryId");
                if(diaryId != null){
                    if(journalActionCache != null) journalActionCache.unLoveDiary(diaryId);
                    ((ImageView) findViewById(R.id.loveCoverView)).setColorFilter(null);
                    ((TextView) findViewById(R.id.loveText)).setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Needs mobileDiaryJson and its cover to be set. The cover image loads only when local_source
     * is present, but the fade-in runs either way.
     */
    private void fillCover(){
        if(mobileDiaryJson.cover.local_source != null){
            // start cover picture animation
            try{
                Glide.with(this)
                        .load(mobileDiaryJson.cover.local_source)
                        .centerCrop()
                        .crossFade()
                        .into(journalCover);
            } catch (Exception e){
                // do nothing
            }
        }
        this.journalCover.animate().alpha(1f).setDuration(Util.getConfigShortAnimTime(this));
        if(mobileDiaryJson.name != null) journalNameView.setText(mobileDiaryJson.name);
        // The date is always written. An unparsable created_at becomes an empty label.
        journalDate.setText(formatDate(mobileDiaryJson.created_at));
        if(mobileDiaryJson.about != null) journalDescription.setText(mobileDiaryJson.about);
    }

    /**
     * The follow-status reply is handled in the DIARY_FOLLOW_STATUS_REQUEST branch. This method
     * also stores its request in the diaryLoveStatusRequest field.
     */
    private void executeDiaryFollowRequest() {
        diaryLoveStatusRequest = new ServerRequest(this, DIARY_FOLLOW_STATUS_REQUEST, this);
        ServerRequest.Task taskReq = new ServerRequest.Task();
        taskReq.api = "api/m/user/"+UserProfile.getInstance(this).getId()+"/diary/"+diaryJson.id+"/follow_status";
        diaryLoveStatusRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskReq);
    }

    /**
     * Parses the text with Util.MobileDiaryJson.getStandardDate and formats the result with
     * Util.getPrettyDate. A ParseException or a null date gives an empty string instead of an
     * exception.
     */
    private String formatDate(String datePublished){
        String result  ="";
        Date posted_date = null;

        try {
            posted_date = Util.MobileDiaryJson.getStandardDate(datePublished);
        } catch (ParseException e) {

        }
        if(posted_date == null) return result;
        result = Util.getPrettyDate(posted_date);
        return result;
    }

    /**
     * Builds the header row from the server record and also stores it in the coverItem field. The
     * author fields and both statuses start as placeholders or STATUS_UNKNOWN until the follow-up
     * replies fill them.
     */
    private ListItem buildCoverItem(){
        coverItem  = new CoverItem();
        coverItem.coverPicture = new ImageItem(mobileDiaryJson.cover.local_source != null ? new Uri[]{Uri.parse(mobileDiaryJson.cover.local_source)} : new Uri[0]);
        coverItem.diaryName = new TextItem(mobileDiaryJson.name);
        coverItem.profileImage = new ImageItem(new Uri[0]);
        coverItem.profileName = new TextItem("");
        coverItem.diaryDate = new TextItem(formatDate(mobileDiaryJson.created_at));
        coverItem.diaryDescription = new TextItem(mobileDiaryJson.about);
        coverItem.loveStatus = new LoveStatusItem(LoveStatusItem.STATUS_UNKNOWN, mobileDiaryJson.love_count);
        coverItem.followStatus = new FollowStatusItem(FollowStatusItem.STATUS_UNKNOWN);

        if(loveUsers != null && loveUsers.size() > 0) {
            coverItem.setLoveUsersClickable(true);
        } else {
            coverItem.setLoveUsersClickable(false);
        }

        return coverItem;
    }

    /**
     * Inserts one page-info row, then one row per usable item, at consecutive positions starting
     * at index. Example: with the cover at 0, a page with a text item and an image item takes rows
     * 1, 2 and 3, and the next page starts at 4.
     */
    private void addPageIntoPageListItem(int pageIndex, MobileDiaryJson.Page page, int index){
        String date = "";
        // Pages with no date get an empty string, so all undated pages share one "" entry in the
        // date list.
        if(page.created_time != null && page.created_time.date != null) date = formatDate(page.created_time.date);
        PageInfoItem pageInfoItem = new PageInfoItem(date);

        // add into page list
        if( !dates.contains(date) ){
            // Only the first page with a given date is recorded, so picking a date scrolls to
            // where that date begins.
            dates.add(date);
            dateToPageIndex.add(index);
        }

        // construct location
        if ( page.place != null && page.place.location != null ){
            // initialize location
            Location location = Location.newLocation(
                    page.place.location.latitude,
                    page.place.location.longitude,
                    page.place.name);
            pageInfoItem.setLocation(location);
        }

        // index is a local copy. The caller works out the next start from pageListItems.size()
        // instead of reading it back.
        pageListItems.add(index, new PageListItem(pageIndex, pageInfoItem));
        index++;

        if(page.items != null){
            for(int j = 0; j < page.items.length; j++){
                MobileDiaryJson.Item it = page.items[j];
                Item item = null;
                // Items with a null or unknown type add no row. j still counts them, so each row
                // keeps the item's position in the server array.
                if(it.type != null) {
                    if( it.type.equals("text") ) {

                        if(it.text != null){
                            item = new TextItem(it.text);
                        } else {
                            item = new TextItem("");
                        }

                    } else if( it.type.equals("image") ) {

                        // construct sub_items
                        ArrayList<ImageItem.SubItem> subItems = new ArrayList<>();
                        // An image item with null sub_items adds no row. Sub-items without a local
                        // source are dropped, and an image item whose sub-items are all dropped
                        // still adds an ImageItem with an empty list.
                        if(it.sub_items != null){
                            for(MobileDiaryJson.SubItem subItem : it.sub_items){
                                if( subItem.local_image != null && subItem.local_image.source != null ){
                                    ImageItem.SubItem deepLinkSubItem = new ImageItem.SubItem(Uri.parse(subItem.local_image.source));

                                    // construct location
                                    if ( subItem.place != null && subItem.place.location != null ){

                                        // initialize location
                                        Location location = Location.newLocation(
                                                subItem.place.location.latitude,
                                                subItem.place.location.longitude,
                                                subItem.place.name);
                                        deepLinkSubItem.location = location;
                                    }
                                    subItems.add(deepLinkSubItem);
                                }
                            }
                            item = new ImageItem(subItems);
                        }
                    }
                    if (item != null){
                        // Copies the server item id onto the row item before it is added.
                        item.id = it.id;
                        // add into page list in order
                        pageListItems.add(index, new PageListItem(pageIndex, j, item));
                        index++;
                    }
                }
            }
        }
    }

    /**
     * Fetches the author's profile by the record's user_id with a GET. The reply goes to the
     * DIARY_USERPROFILE_REQUEST branch.
     */
    private void executeDiaryUserProfileRequest() {
        ServerRequest request = new ServerRequest(this, DIARY_USERPROFILE_REQUEST, this);
        Bundle bundle = new Bundle();
        request.setDataBundle(bundle);
        ServerRequest.Task taskReq = new ServerRequest.Task();
        taskReq.api = "api/m/user/"+mobileDiaryJson.user_id;
        taskReq.httpMethod = "GET";
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskReq);
    }

    // diary callback
    @Override
    public void onImageItemHolderClick(int position, String[] paths) {
        // Image taps open nothing here. They only offer login.
        showLogin();
    }

    /**
     * The snackbar stays until dismissed. Its action opens the login screen with the route
     * "journal", the diary summary and INVITE_FOLLOW set to true, and then finishes this activity.
     */
    private void showLogin(){
        Log.i(App.Companion.getLOG_I(), "show login");
        Snackbar snackbar = Snackbar.make(toolbar, "Please login to continue", Snackbar.LENGTH_INDEFINITE).setAction(R.string.login, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start login activity
                Intent i = new Intent(ViewJournalDeepLinkAct.this, LoginAct.class);
                i.putExtra("route_activity", "journal");
                // put diary content
                i.putExtra(App.Companion.getDIARY(), diaryJson);
                i.putExtra(ViewJournalAct.INVITE_FOLLOW, true);
                startActivity(i);
                // dismiss current activity
                finish();
            }
        });
        snackbar.show();
    }
    /**
     * Location taps likewise only offer login.
     */
    @Override
    public void requestLocationAct(Location location) {
        showLogin();
    }
    // view journal adapter callback
    @Override
    public void onCalendarViewClick() {
        // The adapter's calendar button opens the same date dialog as the menu item.
        showDateList();
    }
    private void onLoveViewClick(){
        showLogin();
    }
    /**
     * Applies the change to the cover at once, before the server replies. The new LoveStatusItem
     * gets the count after the change: with love_count 5, loving makes the field 6 and shows 6.
     * mobileDiaryLoveStatusJson must already be set by the love status response.
     */
    @Override
    public void onLoveViewClick(boolean love) {
        // Runs loveDiary or unLoveDiary before the clickable check below, so that check sees the
        // list after the change.
        if (love) {
            mobileDiaryJson.love_count++;
            coverItem.loveStatus = new LoveStatusItem(LoveStatusItem.STATUS_LOVED, mobileDiaryJson.love_count);
            mobileDiaryLoveStatusJson.love_status = 1;
            loveDiary();
        } else {
            mobileDiaryJson.love_count--;
            coverItem.loveStatus = new LoveStatusItem(LoveStatusItem.STATUS_TO_LOVE, mobileDiaryJson.love_count);
            mobileDiaryLoveStatusJson.love_status = 0;
            unLoveDiary();
        }

        // Example: with no love users, loving adds the current user, the size becomes 1, and the
        // list turns clickable.
        if (loveUsers != null && loveUsers.size() > 0) {
            coverItem.setLoveUsersClickable(true);
        } else {
            coverItem.setLoveUsersClickable(false);
        }

        pageListItems.set(0, coverItem);
        diaryAdapter.notifyItemChanged(0);
    }

    /**
     * Sends the unlove request with the diary id in its bundle. It then removes the first
     * love-list entry whose id matches the current user, stopping right after the removal.
     */
    private void unLoveDiary() {
        ServerRequest request = new ServerRequest(this, UNLOVE_DIARY_REQUEST, this);
        ServerRequest.Task taskReq = new ServerRequest.Task();
        taskReq.api = "api/m/user/"+UserProfile.getInstance(this).getId()+"/diary/"+diaryJson.id+"/unlove";
        Bundle bundleReq = new Bundle();
        bundleReq.putString("diaryId", diaryJson.id);
        request.setDataBundle(bundleReq);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskReq);

        // remove log user from love list
        if(loveUsers != null) {
            for(DiaryJson.User user : loveUsers) {
                if (user.id.equals(UserProfile.getInstance(this).getId())) {
                    loveUsers.remove(user);
                    break;
                }
            }
        }
    }

    /**
     * Sends the love request with the diary id in its bundle, so the LOVE_DIARY_REQUEST failure
     * branch can roll back by id.
     */
    private void loveDiary() {
        // love diary
        ServerRequest request = new ServerRequest(this, LOVE_DIARY_REQUEST, this);
        ServerRequest.Task taskReq = new ServerRequest.Task();
        taskReq.api = "api/m/user/"+UserProfile.getInstance(this).getId()+"/diary/"+diaryJson.id+"/love";
        Bundle bundleReq = new Bundle();
        bundleReq.putString("diaryId", diaryJson.id);
        request.setDataBundle(bundleReq);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskReq);

        // add log user into love list
        if(loveUsers == null) loveUsers = new ArrayList<>();
        // The current user goes to the front, matching the order built after the diary reply.
        loveUsers.add(0, createCurrentUser());
    }

    private void onFollowViewClick(){
        showLogin();
    }

    /**
     * Changes the cover's follow state at once, without waiting for the server, then calls the
     * subscribe or unsubscribe method, which sends the request and changes the cloud messaging
     * topic.
     */
    @Override
    public void onFollowViewClick(boolean follow) {
        Log.wtf(App.Companion.getLOG_I(), "follow diary " + follow);
        if(follow){
            coverItem.followStatus = new FollowStatusItem(FollowStatusItem.STATUS_FOLLOWED);
            subscribeJournal();
        } else {
            coverItem.followStatus = new FollowStatusItem(FollowStatusItem.STATUS_TO_FOLLOW);
            unSubscribeJournal();
        }
        pageListItems.set(0, coverItem);
        diaryAdapter.notifyItemChanged(0);
    }

    @Override
    public void onItemClick(int i) {
        showLogin();
    }

    @Override
    public void onItemLongClick(int i) {

    }

    /**
     * Sends the unfollow request and unsubscribes from the diary's topic from
     * CloudMessaging.Topic. The topic change is issued straight away, whatever the server replies.
     */
    private void unSubscribeJournal(){
        final String topic = CloudMessaging.Topic.getFollowDiaryTopic(diaryJson.id);

        ServerRequest request = new ServerRequest(this, FOLLOW_DIARY_REQUEST, this);
        ServerRequest.Task taskReq = new ServerRequest.Task();
        taskReq.api = "api/m/user/"+UserProfile.getInstance(this).getId()+"/diary/"+diaryJson.id+"/unfollow";
        Bundle bundleReq = new Bundle();
        bundleReq.putString("diaryId", diaryJson.id);
        // This flag makes the FOLLOW_DIARY_REQUEST failure branch skip its rollback.
        bundleReq.putBoolean("unfollow", true);
        request.setDataBundle(bundleReq);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskReq);

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        Log.i(App.Companion.getLOG_I(), "unsubscribed to "+topic);
    }

    /**
     * Sends the follow request and subscribes to the diary's topic straight away, whatever the
     * server replies.
     */
    private void subscribeJournal(){
        final String topic = CloudMessaging.Topic.getFollowDiaryTopic(diaryJson.id);

        ServerRequest request = new ServerRequest(this, FOLLOW_DIARY_REQUEST, this);
        ServerRequest.Task taskReq = new ServerRequest.Task();
        taskReq.api = "api/m/user/"+UserProfile.getInstance(this).getId()+"/diary/"+diaryJson.id+"/follow";

        // Invited viewers use "follow_private" instead of "follow".
        if( inviteFollow || invited ){
            taskReq.api += "_private";
        }

        Bundle bundleReq = new Bundle();
        bundleReq.putString("diaryId", diaryJson.id);
        request.setDataBundle(bundleReq);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskReq);

        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        Log.i(App.Companion.getLOG_I(), "subscribed to "+topic);
    }

    /**
     * Builds a User from the UserProfile singleton's id, name and profile image. It stands for the
     * viewer in the love list.
     */
    @NonNull
    private DiaryJson.User createCurrentUser() {
        DiaryJson.User currUser = new DiaryJson.User();
        currUser.id = UserProfile.getInstance(this).getId();
        currUser.name = UserProfile.getInstance(this).getName();
        currUser.picture = UserProfile.getInstance(this).getProfileImage();
        return currUser;
    }

    @Override
    public void onAuthorClick() {
        showLogin();
    }

    /**
     * A null user is ignored. Otherwise the user is passed as a Parcelable under "user" to the
     * traveller screen.
     */
    public void startTravellerAct(DiaryJson.User user){
        if(user != null){
            Intent travellerAct = new Intent(this, TravellerAct.class);
            Bundle travellerBundle = new Bundle();
            travellerBundle.putParcelable("user", user);
            travellerAct.putExtras(travellerBundle);
            startActivity(travellerAct);
        }
    }

    @Override
    public void onLoveUsersClick() {
        showLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case( VIEW_DIARY_MAP ):
                // The map screen's itemPosition is used as an adapter position. A missing result
                // or -1 is only logged.
                if(data != null && data.getIntExtra("itemPosition", -1) != -1 ){
                    int indexToScroll = data.getIntExtra("itemPosition", -1);
                    linearLayoutManager.scrollToPositionWithOffset(indexToScroll, 0);
                } else {
                    Log.wtf(App.Companion.getLOG_I(), "pageIndex is not defined");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPostRead(WebDiary diary, Bundle dataBundle) {
        // A null diary gets a prompt to publish. Otherwise a link to the diary is shared with a
        // fixed message.
        if(diary == null){
            Snackbar.make(toolbar, "Please publish first", Snackbar.LENGTH_SHORT).show();
            return;
        }

        String url = ServerRequest.buildUrl(this, "diary/"+diary.diaryId);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "I have created a diary for my trip!\n\nCheck it out at "+url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_via)));
    }

    @Override
    public void onRefresh() {
        // Fetches the diary again, and its success handler also starts its own follow, love and
        // profile requests. The spinner stops once the diary reply is shown.
        executeDiaryRequest();
        executeDiaryLoveRequest();
    }

    @Override
    public void onBackPressed() {
        // While the profile flag is set, the first back press opens the feedback sheet, and its
        // onClose finishes the activity. Otherwise back simply finishes.
        if(UserProfile.getInstance(ViewJournalDeepLinkAct.this).getShowFeedbackFlag() && feedbackBottomSheet==null){
            feedbackBottomSheet = new FeedbackBottomSheet();
            feedbackBottomSheet.show(getSupportFragmentManager(), "feedback");
        } else {
            finish();
        }
    }

    @Override
    public void onClose(float rating, String comment) {
        if( feedbackBottomSheet != null ){
            Log.i(App.Companion.getLOG_I(), "rating "+String.valueOf(rating)+", comment "+comment);

            // send feedback & close
            boolean sendFeedback = true;
            // Nothing is sent when the rating is 0.0 and the comment is empty. A rating of 3.0
            // with an empty comment is still sent.
            if( String.valueOf(rating).equals("0.0") && comment.equals("") ) sendFeedback = false;
            if( sendFeedback ){
                HashMap<String,String> data = new HashMap<>();
                data.put("type", "view");
                data.put("rating", String.valueOf(rating));
                data.put("comment", comment);
                ServerRequest request = new ServerRequest(this, FEEDBACK_REQUEST, this);
                ServerRequest.Task taskReq = new ServerRequest.Task();
                taskReq.api = "api/m/user/"+UserProfile.getInstance(this).getId()+"/feedback";
                taskReq.httpMethod = "POST";
                taskReq.data = data;
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskReq);
            }

            // turn off the flag
            UserProfile.getInstance(this).setShowFeedbackFlag(false);

            // destroy feedback bottom sheet & activity
            feedbackBottomSheet.dismiss();
            // The flag is cleared whether or not anything was sent, so the sheet is not shown on
            // later back presses.
            finish();
        }
    }

    // love user bottom sheet
    @Override
    public void onUserClick(DiaryJson.User user) {
        // Tapping a person in the love-user sheet opens that traveller's screen.
        startTravellerAct(user);
    }

    //comment item part
    @Override
    public void onLoveClick(int love, Bundle extras) {
        // The item menu passes the page and item ids in extras, under "pageId" and "itemId".
        sendLoveItemRequest(love, extras.getString("pageId"), extras.getString("itemId"));
    }

    /**
     * love acts as a switch here: 1 means love, and any other value means unlove. The cache
     * is updated before the request is sent.
     */
    private void sendLoveItemRequest(int love, String pageId, String itemId){
        ServerRequest request = new ServerRequest(this, LOVE_ITEM_REQUEST, this);
        ServerRequest.Task taskReq = new ServerRequest.Task();
        // Example: with user U, diary D, page P and item I, loving calls
        // "api/m/user/U/diary/D/page/P/love/I".
        String baseApi = "api/m/user/"+UserProfile.getInstance(this).getId()+"/diary/"+diaryJson.id+"/page/"+pageId;
        JournalActionCache journalActioncache = JournalActionCache.getInstance(this);
        if( love == 1 ){
            if(journalActioncache != null) journalActioncache.loveItem(diaryJson.id, pageId, itemId);
            taskReq.api = baseApi+"/love/"+itemId;
        } else {
            if(journalActioncache != null) journalActioncache.unLoveItem(diaryJson.id, pageId, itemId);
            taskReq.api = baseApi+"/unlove/"+itemId;
        }
        Log.i(App.Companion.getLOG_I(), "api string "+taskReq.api);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskReq);
    }

    @Override
    public void onPostCommentClick(String comment, Bundle extras) {
        String pageId = extras.getString("pageId");
        String itemId = extras.getString("itemId");

        ServerRequest request = new ServerRequest(this, COMMENT_ITEM_REQUEST, this);
        ServerRequest.Task taskReq = new ServerRequest.Task();
        taskReq.api = "api/m/user/"+UserProfile.getInstance(this).getId()+"/diary/"+diaryJson.id+"/page/"+pageId+"/comment/"+itemId;
        taskReq.httpMethod = "POST";
        HashMap<String, String> data = new HashMap<>();
        data.put("comment", comment);
        taskReq.data = data;
        // Uses AsyncTask.execute, which queues the request on the serial executor, unlike the
        // other requests here, which run on THREAD_POOL_EXECUTOR.
        request.execute(taskReq);
    }
}
