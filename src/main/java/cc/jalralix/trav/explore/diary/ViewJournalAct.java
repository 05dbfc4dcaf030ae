/*
 * Shows one travel diary: the header is painted first from a summary passed in the intent or saved
 * state, and the full diary is then fetched from the server. Every server reply comes back through
 * onComplete, which branches on the request code. The diary reply is turned into a flat list for
 * ViewJournalAdapter: the cover at position 0, then for each page an info row followed by its item
 * rows, then a trailing empty box. Once that list exists, follow-status, love-status and
 * author-profile requests are started, and each one edits the shared coverItem in place and
 * refreshes row 0. Love and follow taps change JournalActionCache and the header icons at once,
 * and the failure branches in onComplete undo those changes.
 */
package cc.jalralix.trav.explore.diary;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.CloudMessaging;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.imageViewer.ImageViewer;
import cc.jalralix.trav.map.DiaryMapAct;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.map.LocationAct;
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
import java.util.List;

import world.trav.App;
import world.trav.uicomponent.FeedbackBottomSheet;
import world.trav.util.Log;

/**
 * Acts as the callback target for every ServerRequest it starts, for the adapter's row events, for
 * pull-to-refresh, and for the feedback, love-user and item-menu sheets, so all results meet in
 * this one instance.
 */
public class ViewJournalAct extends AppCompatActivity implements ServerRequest.Callback,
        ViewJournalAdapter.Callback, ServerDiaryReader.Callback,
        SwipeRefreshLayout.OnRefreshListener, FeedbackBottomSheet.Callback,
        LoveUserBottomSheet.Callback, ItemMenuFragment.Callback {

    /**
     * Intent extra key. When the flag is set, the diary is fetched through the
     * bypass_privacy_check endpoint and followed automatically once after the first successful
     * load.
     */
    public static String INVITE_FOLLOW = "inviteFollow";
    /**
     * Intent extra key. The flag it carries only changes the follow endpoint, adding the
     * "_private" suffix in subscribeJournal.
     */
    public static String INVITED = "invited";

    // normal request code
    private static final int COMMENT_ITEM_REQUEST = 11;
    /**
     * Each code tags a ServerRequest so onComplete can tell which reply it is handling, so the
     * values must not collide with the codes below.
     */
    private static final int LOVE_ITEM_REQUEST = 10;
    private static final int FOLLOW_DIARY_REQUEST = 9;
    private static final int DIARY_FOLLOW_STATUS_REQUEST = 8;
    private static final int FEEDBACK_REQUEST = 7;
    private static final int VIEW_LOCATION_REQUEST = 12;

    private static final int DIARY_REQUEST = 1;
    private static final int DIARY_LOVE_STATUS_REQUEST = 2;
    private static final int LOVE_DIARY_REQUEST = 3;
    private static final int UNLOVE_DIARY_REQUEST = 4;
    private static final int DIARY_USERPROFILE_REQUEST = 5;
    /**
     * Unlike the other codes here, this one is an activity request code; it is matched in
     * onActivityResult, not in onComplete.
     */
    private static final int VIEW_DIARY_MAP = 6;

    private ProgressBar progressBar;
    private ImageView downArrow;
    /**
     * Short animation duration from the configuration, read once in onCreate and reused for the
     * fades.
     */
    private int animeTime;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    private LinearLayoutManager linearLayoutManager;
    private ViewJournalAdapter diaryAdapter;
    /**
     * Local record of which diaries and items the user has loved or followed. The toggles read it
     * to pick a direction, and assignCover reads it to tint the icons.
     */
    private JournalActionCache journalActionCache;
    private FloatingActionButton fab;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the app bar handlers check it before
     * use.
     */
    private MenuItem menuChooseDate;
    /**
     * Non-null once the feedback sheet has been shown. onBackPressed uses it to show the sheet
     * only once, and onClose acts only while it is set.
     */
    private FeedbackBottomSheet feedbackBottomSheet;
    private TextView journalDate;
    private TextView profileName;
    private ImageView profileImage;
    private TextView coverLoveText;
    private ImageView coverLoveView;
    private TextView coverFollowText;
    private ImageView coverFollowView;
    private TextView journalDescription;
    private TextView journalNameView;
    private ImageView journalCover;
    /**
     * Holds whichever love-status or follow-status request was started last;
     * executeDiaryLoveRequest and executeDiaryFollowRequest both assign it.
     */
    private ServerRequest diaryLoveStatusRequest;

    /**
     * Row 0 of pageListItems, created by buildCoverItem. The status and profile branches of
     * onComplete change its fields and then notify row 0.
     */
    private CoverItem coverItem;
    /**
     * Diary summary from saved state or the intent. Its id goes into every endpoint, and
     * assignCover reads it without a null check, so it must be present before onCreate reaches
     * assignCover.
     */
    private DiaryJson diaryJson;
    /**
     * Backing list of the adapter. Positions matter: the cover is at 0, and dateToPageIndex and
     * onItemClick index into this list.
     */
    private ArrayList<ListItem> pageListItems;

    private MobileDiaryJson mobileDiaryJson;
    private MobileDiaryLoveStatusJson mobileDiaryLoveStatusJson;
    /**
     * Users who loved the diary. When the current user is among them, that user is kept at the
     * front.
     */
    private ArrayList<DiaryJson.User> loveUsers;
    /**
     * Server pages in server order, including "dummy" ones. PageListItem.pageIndex indexes into
     * this list.
     */
    private ArrayList<MobileDiaryJson.Page> pages;
    /**
     * Stays null until the author profile reply is parsed; onAuthorClick ignores taps until then.
     */
    private DiaryJson.User authorJson;

    private AppBarLayout appBar;

    private UILoader uiLoader;

    public boolean inviteFollow = false;
    public boolean invited = false;
    /**
     * Makes sure the automatic follow for an invite runs once per activity instance, even when a
     * refresh reloads the diary.
     */
    private boolean inviteFollowSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_journal);

        // restore instance state
        if(savedInstanceState != null && savedInstanceState.getParcelable(App.Companion.getDIARY()) != null){
            // Saved state wins over the intent, so a recreated activity shows the diary it stored
            // in onSaveInstanceState.
            diaryJson = savedInstanceState.getParcelable(App.Companion.getDIARY());
            if(diaryJson != null) {
                Log.i(App.Companion.getLOG_I(), "storing instance state " + diaryJson.toString());
            }
        }
        else {
            Log.i(App.Companion.getLOG_I(), "getting diary from intent");
            diaryJson = getIntent().getParcelableExtra(App.Companion.getDIARY());
        }

        // Both flags are always read from the intent, even when the diary came from saved state.
        inviteFollow = getIntent().getBooleanExtra(INVITE_FOLLOW, false);
        invited = getIntent().getBooleanExtra(INVITED, false);

        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // verticalOffset is 0 when the bar is fully expanded and -(appBar height - toolbar height)
        // when fully collapsed. For example, with a 600px bar and a 150px toolbar it is collapsed
        // at -450, and any offset in between counts as expanding.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if(verticalOffset == 0) {
                    onAppbarExpanded();
                } else if(verticalOffset == -appBar.getHeight() + toolbar.getHeight()) {
                    Log.i(App.Companion.getLOG_I(), "appbar collapsed.");
                    onAppbarCollapsed();
                } else {
                    onAppbarExpanding();
                }
            }
        });

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The share fab starts gone and fully transparent; onAppbarCollapsed makes it visible and
        // fades it in.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setAlpha(0);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        // Pins the loading spinner and the error container to the top centre of the coordinator
        // layout.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        findViewById(R.id.loading_spinner).setLayoutParams(params);
        findViewById(R.id.loading_error_container).setLayoutParams(params);

        View loadingContainer = findViewById(R.id.loading_container);

        recyclerView = (RecyclerView) findViewById(R.id.page_list);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.scrolling_title_style);
        collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent));
        collapsingToolbarLayout.setTitle(" ");

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        // The loader stays on screen until the DIARY_REQUEST reply switches it to content or to an
        // error with retry.
        uiLoader = new UILoader(this, loadingContainer, swipeRefresh);
        uiLoader.showLoader();

        animeTime = Util.getConfigShortAnimTime(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        downArrow = (ImageView) findViewById(R.id.downArrow);
        downArrow.setAlpha(0);

        // The header is painted from the summary before the network call so it is not blank while
        // loading; fillCover later overwrites it with server values.
        assignCover();
        executeDiaryRequest();
    }

    /**
     * Fills the header views from diaryJson. A null name, date or description becomes empty text,
     * Glide exceptions are swallowed so a bad image leaves the view as it is, and author click
     * listeners are attached only when picture or name data exists.
     */
    private void assignCover() {
        journalCover = (ImageView) findViewById(R.id.journalPicture);
        if(diaryJson.picUri != null) {
            try {
                Glide.with(this)
                        .load(diaryJson.picUri)
                        .crossFade()
                        .centerCrop()
                        .into(journalCover);
            } catch (Exception e) {}
        }

        journalNameView = (TextView) findViewById(R.id.journalName);
        if(diaryJson.name != null) {
            journalNameView.setText(diaryJson.name);
        } else {
            journalNameView.setText("");
        }

        journalDate = (TextView) findViewById(R.id.journalDate);
        if(diaryJson.createDate != null) {
            String prettyDate = formatDate(diaryJson.createDate);
            journalDate.setText(prettyDate);
        } else {
            journalDate.setText("");
        }

        profileImage = (ImageView) findViewById(R.id.profileImage);
        if(diaryJson.user != null && diaryJson.user.picture != null && !diaryJson.user.picture.equals("")) {
            try {
                Glide.with(this)
                        .load(diaryJson.user.picture)
                        .crossFade()
                        .centerCrop()
                        .into(profileImage);
            } catch (Exception e) {}
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCoverAuthorClick();
                }
            });
        }

        profileName = (TextView) findViewById(R.id.profileName);
        if (diaryJson.user != null && diaryJson.user.name != null) {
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
        if (diaryJson.description != null) {
            journalDescription.setText(diaryJson.description);
        } else {
            journalDescription.setText("");
        }

        coverFollowView = (ImageView) findViewById(R.id.coverFollowView);
        coverFollowText = (TextView) findViewById(R.id.followText);

        journalActionCache = JournalActionCache.getInstance(this);
        // The follow and love icons are tinted with the accent colour only when the cache records
        // the action; otherwise they keep the layout's look.
        boolean followFlag = journalActionCache != null ? journalActionCache.getFollowDiary(diaryJson.id): false;
        if(followFlag) {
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

        coverLoveView = (ImageView) findViewById(R.id.coverLoveView);
        coverLoveText = (TextView) findViewById(R.id.loveText);
        boolean loveFlag = journalActionCache.getLoveDiary(diaryJson.id);
        if(loveFlag) {
            coverLoveView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            coverLoveText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
        coverLoveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoveViewClick();
            }
        });
        coverLoveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoveViewClick();
            }
        });

        ImageView shareView = (ImageView) findViewById(R.id.shareView);
        TextView shareText = (TextView) findViewById(R.id.shareText);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        TextView viewCount = (TextView) findViewById(R.id.viewCount);
        // A count of 0 shows nothing rather than "0 views"; any other count shows the prettified
        // number followed by the localized "views" string.
        if(diaryJson.view_count != 0) {
            viewCount.setText(Util.getPrettyNumber(diaryJson.view_count)
                    + " " + getString(R.string.views));
        } else {
            viewCount.setText("");
        }
    }

    /**
     * Uses the summary's user, so the author can be opened before the profile reply arrives; that
     * reply later replaces these listeners with ones calling onAuthorClick.
     */
    private void onCoverAuthorClick() {
        if(diaryJson.user != null) {
            startTravellerAct(diaryJson.user);
        }
    }

    /**
     * While the bar is partly open, the date menu is hidden and the title cleared, so the title
     * appears only in the collapsed toolbar.
     */
    private void onAppbarExpanding() {
        if(menuChooseDate != null) {
            menuChooseDate.setVisible(false);
        }
        collapsingToolbarLayout.setTitle("");
    }

    /**
     * When fully collapsed, shows the date menu, puts the diary name in the title and fades in the
     * share fab.
     */
    private void onAppbarCollapsed() {
        if(menuChooseDate != null) {
            menuChooseDate.setVisible(true);
        }
        if(diaryJson != null && collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setTitle(diaryJson.name);
        }
        // show share fab
        if(fab != null) {
            fab.setVisibility(View.VISIBLE);
            fab.animate().alpha(1f).setDuration(Util.getConfigShortAnimTime(ViewJournalAct.this));
        }
    }

    /**
     * Only fades the fab to alpha 0; once the bar has been collapsed, its visibility stays
     * VISIBLE.
     */
    private void onAppbarExpanded() {
        //hide fab
        if(fab != null) {
            fab.animate().alpha(0).setDuration(Util.getConfigShortAnimTime(ViewJournalAct.this));
        }
    }

    /**
     * Asks the server whether the current user loves this diary; the DIARY_LOVE_STATUS_REQUEST
     * branch of onComplete handles the reply. getId is called on UserProfile.getInstance without a
     * null check.
     */
    private void executeDiaryLoveRequest() {
        // get love status for user
        diaryLoveStatusRequest = new ServerRequest(this, DIARY_LOVE_STATUS_REQUEST, this);
        ServerRequest.Task loveTask = new ServerRequest.Task();
        loveTask.api = "api/m/user/" + UserProfile.getInstance(this).getId()
                + "/diary/" + diaryJson.id + "/love_status";
        diaryLoveStatusRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loveTask);
    }

    /**
     * Picks the endpoint. An invite uses bypass_privacy_check; otherwise the visitor endpoint is
     * used when a profile exists, and the plain diary endpoint when it does not.
     */
    private void executeDiaryRequest() {
        ServerRequest request = new ServerRequest(this, DIARY_REQUEST, this);
        ServerRequest.Task mainTask = new ServerRequest.Task();
        if(inviteFollow) {
            mainTask.api = "api/diary/" + diaryJson.id + "/bypass_privacy_check";
        } else {
            if (UserProfile.getInstance(this) != null) {
                mainTask.api = "api/diary/" + diaryJson.id + "/visitor/" + UserProfile.getInstance(this).getId();
            } else {
                mainTask.api = "api/diary/" + diaryJson.id;
            }
        }
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mainTask);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the summary is saved, not the parsed server reply, so a recreated activity fetches
        // the diary again.
        if(diaryJson != null) {
            Log.i(App.Companion.getLOG_I(), "saving instance state " + diaryJson.toString());
            savedInstanceState.putParcelable(App.Companion.getDIARY(), diaryJson);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.diaryact_menu, menu);

        // Kept so the app bar handlers can show and hide the date item as the bar collapses and
        // expands.
        menuChooseDate = menu.findItem(R.id.action_choose_date);
        return true;
    }

    /**
     * StrictMode policies in force before the map opened, put back in onActivityResult when
     * VIEW_DIARY_MAP returns.
     */
    private StrictMode.ThreadPolicy oldThreadPolicy;
    private StrictMode.VmPolicy oldVmPolicy;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_show_diary_map) {
            // While the map activity runs, the thread policy allows everything and the VM policy
            // only detects leaked registrations. The full diary is passed along, and it is still
            // null if the diary has not loaded yet.
            oldThreadPolicy = StrictMode.getThreadPolicy();
            oldVmPolicy = StrictMode.getVmPolicy();
            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder().detectLeakedRegistrationObjects().build());
            Intent intent = new Intent(ViewJournalAct.this, DiaryMapAct.class);
            intent.putExtra("mobileDiary", mobileDiaryJson);
            startActivityForResult(intent, VIEW_DIARY_MAP);
        }
        // Does not return early, so this also falls through to super.onOptionsItemSelected.
        if(id == R.id.action_choose_date) {
            showDateList();
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * dates[i] is a formatted page date and dateToPageIndex[i] is the adapter position of the
     * first page info row with that date. Both are cleared and refilled on each diary load.
     */
    private final ArrayList<String> dates = new ArrayList<>();
    private final ArrayList<Integer> dateToPageIndex = new ArrayList<>();

    /**
     * The dialog lists the distinct page dates in page order and scrolls the chosen page's info
     * row to the top. Before any load the lists are empty and the dialog has no items.
     */
    private void showDateList() {
        String[] dateItems = dates.toArray(new String[dates.size()]);

        // Build the dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewJournalAct.this);
        builder.setTitle(R.string.choose_date)
                .setItems(dateItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // scroll to the first page of the chosen date
                        linearLayoutManager.scrollToPositionWithOffset(dateToPageIndex.get(which), 0);
                    }
                });
        builder.create().show();
    }

    /**
     * Shares a link built by ServerRequest.buildUrl from "diary/<id>" as plain text through the
     * system chooser.
     */
    private void share() {
        String shareUrl = ServerRequest.buildUrl(ViewJournalAct.this, "diary/" + diaryJson.id);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_via)));
    }

    /**
     * The branches are exclusive by request code. A return inside a branch ends the whole
     * callback, which is harmless because no other branch matches the same code.
     */
    @Override
    public void onComplete(int requestCode, Boolean success, Bundle data) {
        if (requestCode == DIARY_REQUEST) {
            // A network failure shows the error view, whose retry runs the same diary request
            // again.
            if (!success) {
                Log.i(App.Companion.getLOG_I(), "Unable to retrieve diary");
                uiLoader.showLoadError("Unable to retrieve diary", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        executeDiaryRequest();
                    }
                });
                return;
            }

            String returnString = data.getString("returnString");
            if(returnString == null) {
                Snackbar.make(toolbar, "Unable to retrieve diary", Snackbar.LENGTH_LONG).show();
                return;
            }

            // A "[]" body means the diary is unavailable. The loader is swapped for the
            // still-empty content area, no adapter is set, and the message stays until dismissed.
            if(returnString.equals("[]")) {
                Snackbar.make(toolbar, "diary is either not exist, has been removed or no longer public visible",
                        Snackbar.LENGTH_INDEFINITE).show();
                uiLoader.showContent();
                return;
            }

            try {
                // On a parse failure the loader state is left as it is and only a snackbar is
                // shown.
                mobileDiaryJson = new Gson().fromJson(returnString, MobileDiaryJson.class);
            } catch (Exception e) {
                Snackbar.make(toolbar, "Unable to parse diary", Snackbar.LENGTH_LONG).show();
                return;
            }

            Log.i(App.Companion.getLOG_I(), returnString);

            // Reveals the down arrow, fades the progress bar out and stops any pull-to-refresh
            // spinner.
            downArrow.animate().alpha(1f).setDuration(animeTime);
            progressBar.animate().alpha(0f).setDuration(animeTime);
            swipeRefresh.setRefreshing(false);
            uiLoader.showContent();
            fillCover();

            // get love users
            if (mobileDiaryJson.love_users != null) {
                loveUsers = new ArrayList<DiaryJson.User>(Arrays.asList(mobileDiaryJson.love_users));
            } else {
                loveUsers = new ArrayList<>();
            }

            // If the current user is among the lovers, that entry is replaced by a fresh user
            // built from the local profile and moved to the front. The loop breaks right after
            // remove so it never iterates the list after changing it, which would throw
            // ConcurrentModificationException.
            boolean loveUserFound = false;
            for (DiaryJson.User user : loveUsers) {
                if (user.id.equals(UserProfile.getInstance(this).getId())) {
                    loveUserFound = true;
                    loveUsers.remove(user);
                    break;
                }
            }
            if (loveUserFound) {
                loveUsers.add(0, createCurrentUser());
            }

            // Cleared so that a refresh rebuilds the date index instead of appending duplicates.
            dates.clear();
            dateToPageIndex.clear();
            pages = new ArrayList<>(Arrays.asList(mobileDiaryJson.pages));
            pageListItems = new ArrayList<>();

            // add cover first
            ListItem coverItem = buildCoverItem();

            // The cover must stay at position 0; onItemClick and every status branch address it
            // there.
            pageListItems.add(coverItem);

            // "dummy" pages get no rows, but pageIndex still counts them so rows point back into
            // pages. For example, with pages [A, dummy, B], B's rows carry pageIndex 2. Passing
            // the current size as the insert position appends to the list.
            for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                MobileDiaryJson.Page page = pages.get(pageIndex);

                if (!page.id.equals("dummy")) {
                    addPageIntoPageListItem(pageIndex, page, pageListItems.size());
                }
            }

            // A trailing empty box follows the last page's rows.
            pageListItems.add(PageListItem.emptyBox());
            // A new adapter is built for each successful load.
            diaryAdapter = new ViewJournalAdapter(this, pageListItems);
            recyclerView.setAdapter(diaryAdapter);

            // These start only after the diary loads: they patch coverItem, and the profile
            // request needs mobileDiaryJson.user_id.
            executeDiaryFollowRequest();
            executeDiaryLoveRequest();
            executeDiaryUserProfileRequest();

            // The automatic follow for an invite runs once, and the flag is set before
            // followJournal so it cannot repeat.
            if(inviteFollow && !inviteFollowSent) {
                inviteFollowSent = true;
                followJournal();
                Snackbar.make(toolbar, "You are now following " + diaryJson.name, Snackbar.LENGTH_LONG).show();
            }
        }
        if(requestCode == DIARY_LOVE_STATUS_REQUEST) {
            if (!success) {
                Snackbar.make(toolbar, "Unable to retrieve love status", Snackbar.LENGTH_LONG).show();
                return;
            }

            String returnString = data.getString("returnString");
            if(returnString == null) {
                Snackbar.make(toolbar, "Unable to retrieve love status", Snackbar.LENGTH_LONG).show();
                return;
            }

            Log.i(App.Companion.getLOG_I(), returnString);

            mobileDiaryLoveStatusJson = new Gson().fromJson(returnString, MobileDiaryLoveStatusJson.class);

            // Returns when no cover has been built yet, for example when a refresh fires this
            // request before any diary load has succeeded.
            if(coverItem == null) {
                return;
            }
            // A love_status of 1 means loved and any other value means not loved; the count shown
            // comes from the diary reply, not from this one.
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
            // Row 0 is reset to the same cover and only that row is redrawn.
            pageListItems.set(0, coverItem);
            diaryAdapter.notifyItemChanged(0);

        }
        if(requestCode == DIARY_FOLLOW_STATUS_REQUEST) {
            if (!success) {
                Snackbar.make(toolbar, "Unable to retrieve follow status", Snackbar.LENGTH_LONG).show();
                return;
            }

            String returnString = data.getString("returnString");
            if(returnString == null) {
                Snackbar.make(toolbar, "Unable to retrieve follow status", Snackbar.LENGTH_LONG).show();
                return;
            }

            Log.i(App.Companion.getLOG_I(), "follow status " + returnString);

            MobileDiaryFollowStatusJson mobileDiaryFollowStatusJson;
            try {
                mobileDiaryFollowStatusJson = new Gson().fromJson(returnString, MobileDiaryFollowStatusJson.class);
            } catch (Exception e) {
                Snackbar.make(toolbar, "Unable to parse follow status", Snackbar.LENGTH_LONG).show();
                return;
            }

            // Updates the cover row. The header icons are tinted only when the user follows; a
            // not-followed reply does not clear a tint already there.
            if(mobileDiaryFollowStatusJson.follow_status == 1) {
                coverItem.followStatus = new FollowStatusItem(FollowStatusItem.STATUS_FOLLOWED);
            } else {
                coverItem.followStatus = new FollowStatusItem(FollowStatusItem.STATUS_TO_FOLLOW);
            }
            pageListItems.set(0, coverItem);
            diaryAdapter.notifyItemChanged(0);

            if(mobileDiaryFollowStatusJson.follow_status == 1) {
                coverFollowView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                coverFollowText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            }
        }
        // Replaces the cover's placeholder author image and name with the fetched profile; without
        // a picture, an empty ImageItem is used.
        if(requestCode == DIARY_USERPROFILE_REQUEST) {
            String returnString = data.getString("returnString");
            if(returnString == null) {
                Snackbar.make(toolbar, "Unable to retrieve user profile", Snackbar.LENGTH_LONG).show();
                return;
            }

            Log.i(App.Companion.getLOG_I(), returnString);
            authorJson = new Gson().fromJson(returnString, DiaryJson.User.class);

            // cover author
            coverItem.profileImage = authorJson.picture != null
                    ? new ImageItem(new Uri[]{Uri.parse(authorJson.picture)}) : new ImageItem(new Uri[0]);
            coverItem.profileName = new TextItem(authorJson.name);
            if(loveUsers != null && loveUsers.size() > 0) {
                coverItem.setLoveUsersClickable(true);
            } else {
                coverItem.setLoveUsersClickable(false);
            }
            pageListItems.set(0, coverItem);
            diaryAdapter.notifyItemChanged(0);
            try {
                if(authorJson.picture != null && !authorJson.picture.equals("")) {
                    Glide.with(this)
                            .load(Uri.parse(authorJson.picture))
                            .crossFade()
                            .centerCrop()
                            .into(profileImage);
                }
                // Fades the header author image in, and switches its tap handlers to
                // onAuthorClick, which uses the fetched profile.
                profileImage.animate().alpha(1).setDuration(animeTime);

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
            } catch (Exception e) {}

            // Set outside the try, so the name is shown even if the image or listener setup
            // throws.
            profileName.setText(authorJson.name);
        }
        // A feedback reply is only logged; nothing on screen changes.
        if(requestCode == FEEDBACK_REQUEST) {
            if(!success) {
                Log.wtf(App.Companion.getLOG_I(), "unable to send feedback");
                return;
            }

            String returnString = data.getString("returnString");
            if(returnString == null) {
                Log.wtf(App.Companion.getLOG_I(), "return string is empty");
                return;
            }

            Log.i(App.Companion.getLOG_I(), "feedback return string: " + returnString);
        }

        // Undoes the optimistic follow change after a failure. The diaryId and unfollow keys are
        // the ones set by subscribeJournal and unSubscribeJournal: a failed unfollow is marked
        // followed again in the cache and re-tinted, and a failed follow is cleared and set back
        // to white.
        if(requestCode == FOLLOW_DIARY_REQUEST) {
            if(!success) {
                String diaryId = data.getString("diaryId");
                if(diaryId != null && data.getBoolean("unfollow")) {
                    if(journalActionCache != null) {
                        journalActionCache.followDiary(diaryId);
                    }
                    coverFollowView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                    coverFollowText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                } else if(diaryId != null) {
                    if(journalActionCache != null) {
                        journalActionCache.unfollowDiary(diaryId);
                    }
                    coverFollowView.setColorFilter(null);
                    coverFollowText.setTextColor(Color.WHITE);
                }
            }
        }

        // Undoes the optimistic love after a failed love request, using the diaryId that loveDiary
        // put in its bundle.
        if(requestCode == LOVE_DIARY_REQUEST) {
            if(!success) {
                String diaryId = data.getString("diaryId");
                if(diaryId != null) {
                    if(journalActionCache != null) {
                        journalActionCache.unLoveDiary(diaryId);
                    }
                    coverLoveView.setColorFilter(null);
                    coverLoveText.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Overwrites the header with server values. The name and about text are set only when
     * non-null, while the date is always set because formatDate returns "" when parsing fails. The
     * cover image then fades to alpha 1.
     */
    private void fillCover() {
        if(mobileDiaryJson.cover.local_source != null) {
            try {
                Glide.with(this)
                        .load(mobileDiaryJson.cover.local_source)
                        .centerCrop()
                        .crossFade()
                        .into(journalCover);
            } catch (Exception e) {}
        }
        journalCover.animate().alpha(1).setDuration(Util.getConfigShortAnimTime(ViewJournalAct.this));

        // set title
        if(mobileDiaryJson.name != null) {
            journalNameView.setText(mobileDiaryJson.name);
        }
        //date
        journalDate.setText(formatDate(mobileDiaryJson.created_at));

        if(mobileDiaryJson.about != null) {
            journalDescription.setText(mobileDiaryJson.about);
        }
    }

    /**
     * Asks for the current user's follow status; the DIARY_FOLLOW_STATUS_REQUEST branch of
     * onComplete handles the reply.
     */
    private void executeDiaryFollowRequest() {
        // get follow status for user
        diaryLoveStatusRequest = new ServerRequest(this, DIARY_FOLLOW_STATUS_REQUEST, this);
        ServerRequest.Task followTask = new ServerRequest.Task();
        followTask.api = "api/m/user/" + UserProfile.getInstance(this).getId() + "/diary/" + diaryJson.id + "/follow_status";
        diaryLoveStatusRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, followTask);
    }

    /**
     * Parses with Util's standard date format and pretty-prints the result. A ParseException
     * leaves createTime null, so the method returns "".
     */
    private String formatDate(String date) {
        //date
        Date createTime = null;
        try {
            createTime = Util.MobileDiaryJson.getStandardDate(date);
        } catch (ParseException e) {

        }

        return createTime == null ? "" : Util.getPrettyDate(createTime);
    }

    /**
     * Stores the new cover in the coverItem field and returns it. The love and follow statuses
     * start as UNKNOWN and the author fields are blank until the status and profile replies fill
     * them in.
     */
    private ListItem buildCoverItem() {
        coverItem = new CoverItem();

        coverItem.coverPicture = mobileDiaryJson.cover.local_source != null
                ? new ImageItem(new Uri[]{Uri.parse(mobileDiaryJson.cover.local_source)}) : new ImageItem(new Uri[0]);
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
     * Inserts one page's info row at pageListItemIndex, then its item rows right after. For
     * example, with only the cover in the list, a page dated X with two text items puts its info
     * row at 1 and items at 2 and 3, and records dates [X] and dateToPageIndex [1]. A later page
     * with the same date adds no new date entry.
     */
    private void addPageIntoPageListItem(int pageIndex, MobileDiaryJson.Page page, int pageListItemIndex) {
        String createDate = "";
        // A page with no time gets the date "", so all such pages share a single "" entry in the
        // date dialog.
        if (page.created_time != null
                && page.created_time.date != null) {
            createDate = formatDate(page.created_time.date);
        }

        PageInfoItem pageInfoItem = new PageInfoItem(createDate);
        if (!dates.contains(createDate)) {
            dates.add(createDate);
            dateToPageIndex.add(pageListItemIndex);
        }
        if(page.place != null && page.place.location != null) {
            pageInfoItem.setLocation(Location.newLocation(page.place.location.latitude,
                    page.place.location.longitude, page.place.name));
        }

        pageListItems.add(pageListItemIndex, new PageListItem(pageIndex, pageInfoItem));
        // After the info row, both counters point at the next free position.
        int itemIndex = ++pageListItemIndex;

        if (page.items != null) {
            for (int i = 0; i < page.items.length; i++) {
                MobileDiaryJson.Item mobileItem = page.items[i];

                Item item = null;

                // Only "text" and "image" types produce rows. A null text becomes an empty
                // TextItem. Image sub-items without a source are dropped, and an ImageItem is
                // created whenever sub_items is non-null, even if none survive.
                if (mobileItem.type != null) {
                    if (mobileItem.type.equals("text")) {
                        if (mobileItem.text != null) {
                            item = new TextItem(mobileItem.text);
                        } else {
                            item = new TextItem("");
                        }

                    } else if (mobileItem.type.equals("image")) {
                        List<ImageItem.SubItem> subItems = new ArrayList<ImageItem.SubItem>();
                        if (mobileItem.sub_items != null) {
                            for (MobileDiaryJson.SubItem subItem : mobileItem.sub_items) {
                                if (subItem.local_image != null
                                        && subItem.local_image.source != null) {
                                    ImageItem.SubItem imageSubItem = new ImageItem.SubItem(Uri.parse(subItem.local_image.source));
                                    if(subItem.place != null && subItem.place.location != null) {
                                        imageSubItem.location = Location.newLocation(subItem.place.location.latitude,
                                                subItem.place.location.longitude, subItem.place.name);
                                    }
                                    subItems.add(imageSubItem);
                                }
                            }

                            item = new ImageItem(subItems);
                        }
                    }
                }

                // Only created items take a position, yet i stays the index into page.items, so
                // skipped items leave gaps in the item numbering but not in the list.
                if (item != null) {
                    item.id = mobileItem.id;
                    pageListItems.add(itemIndex,
                            new PageListItem(pageIndex, i, item));
                    itemIndex = ++pageListItemIndex;
                }
            }
        }
    }

    /**
     * Fetches the author's profile with GET, using user_id from the diary reply and an empty data
     * bundle.
     */
    private void executeDiaryUserProfileRequest() {
        ServerRequest userRequest = new ServerRequest(this, DIARY_USERPROFILE_REQUEST, this);
        userRequest.setDataBundle(new Bundle());
        ServerRequest.Task userProfileTask = new ServerRequest.Task();
        userProfileTask.api = "api/m/user/" + mobileDiaryJson.user_id;
        userProfileTask.httpMethod = "GET";
        userRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userProfileTask);
    }

    /**
     * Long clicks are accepted but do nothing.
     */
    @Override
    public void onItemLongClick(int position) {

    }

    /**
     * Opens the image viewer on the item's paths, starting at the tapped index.
     */
    @Override
    public void onImageItemHolderClick(int index, String[] paths) {
        Intent intent = new Intent(ViewJournalAct.this, ImageViewer.class);
        intent.putExtra(ImageViewer.IMAGE_PATHS, paths);
        intent.putExtra("imagePosition", index);
        startActivity(intent);
    }

    /**
     * Opens the location screen in "view" mode for the tapped row's location.
     */
    @Override
    public void requestLocationAct(Location location) {
        Log.i(App.Companion.getLOG_I(), "geo location is returned");
        Intent intent = new Intent(ViewJournalAct.this, LocationAct.class);
        intent.putExtra("action", "view");
        intent.putExtra("location", location);
        startActivityForResult(intent, VIEW_LOCATION_REQUEST);
    }

    /**
     * The adapter's calendar button opens the same date dialog as the menu item.
     */
    @Override
    public void onCalendarViewClick() {
        showDateList();
    }

    /**
     * The cache decides the direction, and the icons and cache change before the server answers. A
     * failed love is undone in the LOVE_DIARY_REQUEST branch. Un-loving tints the icon white
     * instead of clearing the filter.
     */
    private void onLoveViewClick() {
        boolean loveFlag = journalActionCache.getLoveDiary(diaryJson.id);
        if (!loveFlag) {
            loveDiary();
            coverLoveView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            coverLoveText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            journalActionCache.loveDiary(diaryJson.id);
        } else {
            unLoveDiary();
            coverLoveView.setColorFilter(Color.WHITE);
            coverLoveText.setTextColor(Color.WHITE);
            journalActionCache.unLoveDiary(diaryJson.id);
        }
    }

    /**
     * Adapter-side love toggle: changes the count by one locally, updates love_status and rebuilds
     * the cover status; it does not update JournalActionCache. It needs mobileDiaryLoveStatusJson
     * to be set already.
     */
    @Override
    public void onLoveViewClick(boolean isLoveStatus) {
        if (isLoveStatus) {
            ++mobileDiaryJson.love_count;
            coverItem.loveStatus = new LoveStatusItem(LoveStatusItem.STATUS_LOVED, mobileDiaryJson.love_count);
            mobileDiaryLoveStatusJson.love_status = 1;

            loveDiary();
        } else {
            --mobileDiaryJson.love_count;
            coverItem.loveStatus = new LoveStatusItem(LoveStatusItem.STATUS_TO_LOVE, mobileDiaryJson.love_count);
            mobileDiaryLoveStatusJson.love_status = 0;
            unLoveDiary();
        }
        if(loveUsers != null && loveUsers.size() > 0) {
            coverItem.setLoveUsersClickable(true);
        } else {
            coverItem.setLoveUsersClickable(false);
        }
        pageListItems.set(0, coverItem);
        diaryAdapter.notifyItemChanged(0);
    }

    /**
     * Sends the unlove request with the diaryId bundle, then removes the first entry in loveUsers
     * whose id is the current user's. The loop breaks right after remove for the same iteration
     * reason as in onComplete.
     */
    private void unLoveDiary() {
        ServerRequest unloveRequest = new ServerRequest(this,
                UNLOVE_DIARY_REQUEST, this);
        ServerRequest.Task task = new ServerRequest.Task();
        task.api = "api/m/user/" + UserProfile.getInstance(this).getId()
                + "/diary/" + this.diaryJson.id + "/unlove";
        Bundle bundle = new Bundle();
        bundle.putString("diaryId", diaryJson.id);
        unloveRequest.setDataBundle(bundle);
        unloveRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                task);

        if(loveUsers != null) {
            for (DiaryJson.User user : loveUsers) {
                if (user.id.equals((UserProfile.getInstance(ViewJournalAct.this).getId()))) {
                    loveUsers.remove(user);
                    break;
                }
            }
        }
    }

    /**
     * Sends the love request with the diaryId bundle the failure branch reads back, then puts the
     * current user at the front of loveUsers, creating the list if needed.
     */
    private void loveDiary() {
        ServerRequest loveRequest = new ServerRequest(this, LOVE_DIARY_REQUEST, this);
        ServerRequest.Task loveTask = new ServerRequest.Task();
        loveTask.api = "api/m/user/" + UserProfile.getInstance(this).getId() + "/diary/" + diaryJson.id + "/love";
        Bundle bundle = new Bundle();
        bundle.putString("diaryId", diaryJson.id);
        loveRequest.setDataBundle(bundle);
        loveRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loveTask);

        if(loveUsers == null) {
            loveUsers = new ArrayList<>();
        }
        DiaryJson.User user = createCurrentUser();

        loveUsers.add(0, user);
    }

    /**
     * The cache decides the direction. Following goes through followJournal, which tints the
     * icons; unfollowing whitens the icons and clears the cache entry before the server answers.
     */
    private void onFollowViewClick() {
        boolean followFlag = journalActionCache.getFollowDiary(diaryJson.id);
        if (!followFlag) {
            followJournal();
        } else {
            unSubscribeJournal();
            coverFollowText.setTextColor(Color.WHITE);
            coverFollowView.setColorFilter(Color.WHITE);
            journalActionCache.unfollowDiary(diaryJson.id);
        }
    }

    /**
     * Shared by header taps and the automatic follow for an invite: it sends the follow and
     * subscribes to the topic, then tints the icons and records the follow in the cache.
     */
    private void followJournal() {
        subscribeJournal();
        coverFollowView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
        coverFollowText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        journalActionCache.followDiary(diaryJson.id);
    }

    /**
     * Adapter-side follow toggle: updates only the cover row and the server and topic
     * subscription, not JournalActionCache or the header icons.
     */
    @Override
    public void onFollowViewClick(boolean isFollowStatus) {
        Log.wtf(App.Companion.getLOG_I(), "follow diary " + isFollowStatus);

        if (isFollowStatus) {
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
    public void onItemClick(int position) {
        Log.i(App.Companion.getLOG_I(), "item onClick");
        // Taps on the cover at position 0 are ignored.
        if (position == 0) {
            Log.i(App.Companion.getLOG_I(), "this is cover click");
            return;
        }
        // put data into bundle
        Bundle b = new Bundle();

        // The row's pageIndex maps back into pages to find the page id, and the row's first item
        // gives the item id.
        int pageIndex = ((PageListItem) pageListItems.get(position)).pageIndex;
        String pageId = pages.get(pageIndex).id;
        String itemId = pageListItems.get(position).getFirstItem().id;

        // The nested "data" bundle carries the diary, page and item ids that onLoveClick and
        // onPostCommentClick later read.
        Bundle data = new Bundle();
        data.putString("diaryId", diaryJson.id);
        data.putString("pageId", pageId);
        data.putString("itemId", itemId);

        b.putBundle("data", data);

        // The love state shown in the menu comes from the local cache as 1 or 0, and is 0 when no
        // cache exists.
        b.putInt("loveStatus", (journalActionCache != null ?
                journalActionCache.getLoveItem(diaryJson.id, pageId, itemId) : false) ? 1 : 0);

        if(pageListItems.get(position).getFirstItem() instanceof TextItem) {
            b.putString("itemText", pageListItems.get(position).getFirstItem().getText());
        }
        if(pageListItems.get(position).getFirstItem() instanceof ImageItem) {
            List<ImageItem.SubItem> subItem = ((ImageItem) pageListItems.get(position).getFirstItem()).subItem;
            b.putParcelableArrayList("itemImage", new ArrayList<>(subItem));
        }

        ItemMenuFragment menu = new ItemMenuFragment();
        menu.setArguments(b);
        menu.show(getSupportFragmentManager(), "itemMenu");
    }

    /**
     * Sends the unfollow with unfollow=true so the failure branch knows which way to undo, then
     * unsubscribes from the diary's messaging topic.
     */
    private void unSubscribeJournal() {
        String topic = CloudMessaging.Topic.getFollowDiaryTopic(diaryJson.id);
        // send server for unsubscribe
        ServerRequest unfollowRequest = new ServerRequest(this, FOLLOW_DIARY_REQUEST, this);
        ServerRequest.Task unfollowTask = new ServerRequest.Task();
        unfollowTask.api = "api/m/user/" + UserProfile.getInstance(this).getId()
                + "/diary/" + diaryJson.id + "/unfollow";
        Bundle dataBundle = new Bundle();
        dataBundle.putString("diaryId", this.diaryJson.id);
        dataBundle.putBoolean("unfollow", true);
        unfollowRequest.setDataBundle(dataBundle);
        unfollowRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                unfollowTask);

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        Log.i(App.Companion.getLOG_I(), "unsubscribed to " + topic);
    }

    /**
     * Sends the follow and subscribes to the diary's messaging topic. An invite of either kind
     * switches the endpoint to ".../follow_private".
     */
    private void subscribeJournal() {
        String topic = CloudMessaging.Topic.getFollowDiaryTopic(diaryJson.id);
        // subscribe and save action to server
        ServerRequest followRequest = new ServerRequest(this, FOLLOW_DIARY_REQUEST, this);
        ServerRequest.Task followTask = new ServerRequest.Task();
        followTask.api = "api/m/user/" + UserProfile.getInstance(this).getId()
                + "/diary/" + diaryJson.id + "/follow";
        if(inviteFollow || invited) {
            // For example, ".../diary/<id>/follow" becomes ".../diary/<id>/follow_private".
            followTask.api = followTask.api + "_private";
        }
        Bundle dataBundle = new Bundle();
        dataBundle.putString("diaryId", this.diaryJson.id);
        followRequest.setDataBundle(dataBundle);
        followRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                followTask);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        Log.i(App.Companion.getLOG_I(), "subscribed to " + topic);
    }

    /**
     * Builds a new user object from the local profile's id, name and picture each time it is
     * called.
     */
    @NonNull
    private DiaryJson.User createCurrentUser() {
        DiaryJson.User user = new DiaryJson.User();
        user.id = UserProfile.getInstance(ViewJournalAct.this).getId();
        user.name = UserProfile.getInstance(ViewJournalAct.this).getName();
        user.picture = UserProfile.getInstance(ViewJournalAct.this).getProfileImage();
        return user;
    }

    @Override
    public void onAuthorClick() {
        Log.i(App.Companion.getLOG_I(), "author on click");
        // Does nothing until the author profile reply has set authorJson.
        if (authorJson != null) {
            startTravellerAct(authorJson);
        }
    }

    /**
     * Opens the traveller screen with the user passed as the "user" parcelable; a null user is
     * ignored.
     */
    public void startTravellerAct(DiaryJson.User user) {
        if(user != null) {
            Intent intent = new Intent(this, TravellerAct.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", user);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Shows the love-user sheet with the current loveUsers list, current user first when present.
     */
    @Override
    public void onLoveUsersClick() {
        Log.i(App.Companion.getLOG_I(), "love user " + loveUsers.toString());
        LoveUserBottomSheet loveUsersSheet;
        loveUsersSheet = new LoveUserBottomSheet();
        Bundle b = new Bundle();
        b.putParcelableArrayList(LoveUserBottomSheet.USERS,loveUsers);
        loveUsersSheet.setArguments(b);
        loveUsersSheet.show(getSupportFragmentManager(), "love user");
    }

    /**
     * The map returns an "itemPosition" to scroll to, and a missing value or -1 is only logged.
     * The saved StrictMode policies are restored on every return from the map, whatever the
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VIEW_DIARY_MAP) {
            if(data == null || data.getIntExtra("itemPosition", -1) == -1) {
                Log.wtf(App.Companion.getLOG_I(), "pageIndex is not defined");
            } else {
                linearLayoutManager.scrollToPositionWithOffset(data.getIntExtra("itemPosition", -1), 0);
            }
            if(oldThreadPolicy != null) {
                StrictMode.setThreadPolicy(oldThreadPolicy);
            }
            if(oldVmPolicy != null) {
                StrictMode.setVmPolicy(oldVmPolicy);
            }
        }
    }

    /**
     * Shares the published diary's link with a fixed message; a null result asks the user to
     * publish first.
     */
    @Override
    public void onPostRead(WebDiary webDiary, Bundle data) {
        if(webDiary == null) {
            Snackbar.make(toolbar, "Please publish first", Snackbar.LENGTH_SHORT).show();
            return;
        }
        String shareUrl = ServerRequest.buildUrl(ViewJournalAct.this, "diary/" + webDiary.diaryId);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "I have created a diary for my trip!\n\nCheck it out at " + shareUrl);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_via)));
    }

    /**
     * Fetches the diary and its love status again. The follow, profile and a second love request
     * follow once the diary reply arrives.
     */
    @Override
    public void onRefresh() {
        executeDiaryRequest();
        executeDiaryLoveRequest();
    }

    @Override
    public void onBackPressed() {
        // The first back press with the feedback flag set shows the sheet and stays. A later
        // press, or any press without the flag, increments the feedback counter and finishes.
        if(UserProfile.getInstance(this).getShowFeedbackFlag() && feedbackBottomSheet == null) {
            feedbackBottomSheet = new FeedbackBottomSheet();
            feedbackBottomSheet.show(getSupportFragmentManager(), "feedback");
        } else {
            UserProfile.getInstance(this).incrementShowFeedbackCounter();
            finish();
        }
    }

    /**
     * Sends feedback only when the rating is non-zero or the comment is non-empty.
     * String.valueOf(0f) is "0.0", so rating 0 with comment "" sends nothing. In every case the
     * flag is turned off, the sheet dismissed and the activity finished.
     */
    @Override
    public void onClose(float rating, String comment) {
        if(feedbackBottomSheet != null) {
            Log.i(App.Companion.getLOG_I(), "rating " + String.valueOf(rating) + ", comment " + comment);
            if(!String.valueOf(rating).equals("0.0") || !comment.equals("")) {
                HashMap<String, String> data = new HashMap<>();
                data.put("type", "view");
                data.put("rating", String.valueOf(rating));
                data.put("comment", comment);

                ServerRequest feedbackPostRequest = new ServerRequest(this, FEEDBACK_REQUEST, this);
                ServerRequest.Task task = new ServerRequest.Task();
                task.api = "api/m/user/" + UserProfile.getInstance(this).getId()
                        + "/feedback";
                task.httpMethod = "POST";
                task.data = data;
                feedbackPostRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        task);
            }
            UserProfile.getInstance(this).setShowFeedbackFlag(false);
            feedbackBottomSheet.dismiss();
            finish();
        }
    }

    @Override
    public void onUserClick(DiaryJson.User user) {
        startTravellerAct(user);
    }

    /**
     * pageId and itemId are the keys onItemClick places in the menu's data bundle.
     */
    @Override
    public void onLoveClick(int loved, Bundle data) {
        sendLoveItemRequest(loved, data.getString("pageId"), data.getString("itemId"));
    }

    /**
     * Posts a comment on the item. It uses execute, AsyncTask's serial executor, unlike the
     * thread-pool requests elsewhere, and onComplete has no branch for its code.
     */
    @Override
    public void onPostCommentClick(String comment, Bundle data) {
        String pageId = data.getString("pageId");
        String itemId = data.getString("itemId");
        ServerRequest commentRequest = new ServerRequest(this, COMMENT_ITEM_REQUEST, this);
        ServerRequest.Task task = new ServerRequest.Task();
        task.api = "api/m/user/" + UserProfile.getInstance(this).getId()
                + "/diary/" + diaryJson.id
                + "/page/" + pageId
                + "/comment/" + itemId;
        task.httpMethod = "POST";
        HashMap<String, String> map = new HashMap<>();
        map.put("comment", comment);
        task.data = map;
        commentRequest.execute(task);
    }

    /**
     * A love value of 1 loves the item and any other value un-loves it. The cache is updated
     * before the request is sent, and onComplete has no branch for LOVE_ITEM_REQUEST.
     */
    private void sendLoveItemRequest(int love, String pageId, String itemId) {
        ServerRequest itemLoveRequest = new ServerRequest(this, LOVE_ITEM_REQUEST, this);
        ServerRequest.Task task = new ServerRequest.Task();
        String api = "api/m/user/" + UserProfile.getInstance(this).getId()
                + "/diary/" + diaryJson.id
                + "/page/" + pageId;

        JournalActionCache journalActionCache = JournalActionCache.getInstance(this);
        if(love == 1) {
            if(journalActionCache != null) {
                journalActionCache.loveItem(diaryJson.id, pageId, itemId);
            }
            api += "/love/" + itemId;
        } else {
            if(journalActionCache != null) {
                journalActionCache.unLoveItem(diaryJson.id, pageId, itemId);
            }
            api += "/unlove/" + itemId;
        }
        task.api = api;

        Log.i(App.Companion.getLOG_I(), "api string " + api);
        itemLoveRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                task);
    }

}
