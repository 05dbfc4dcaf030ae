/*
 * Shows another traveller's profile: name, picture, follower and following counts, a follow button
 * and a pull-to-refresh list of their diaries. onCreate reads the user from the intent and starts
 * up to two ServerRequest tasks, one for the viewer's follow status and one for the diaries. Both
 * report back to onComplete, which branches on the request code. Follow and unfollow update the
 * screen before the server replies and roll the change back if the request fails. followStatus
 * stays null, and the follow button stays invisible, until the status arrives.
 */
package cc.jalralix.trav.traveller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.explore.diary.ViewJournalAct;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.explore.list.view.DiaryItem;
import cc.jalralix.trav.explore.list.view.DiaryLabelItem;
import cc.jalralix.trav.explore.list.view.RecyclerViewItem;
import cc.jalralix.trav.imageViewer.ImageViewer;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.user.follow.FollowAct;
import cc.jalralix.trav.util.UILoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.BlurTransformation;

import world.trav.App;
import world.trav.util.Log;

public class TravellerAct extends AppCompatActivity implements ServerRequest.Callback, SwipeRefreshLayout.OnRefreshListener, TravellerAdapter.Callback{

    /**
     * Request codes identify which ServerRequest has finished; a successful follow or unfollow
     * matches no branch in onComplete and needs no further work.
     */
    private static final int TRAVELLER_DIARY_REQUEST = 1;
    private static final int FOLLOW_REQUEST = 2;
    private static final int FOLLOW_STATUS_REQUEST = 3;
    private static final int UNFOLLOW_REQUEST = 4;

    /**
     * Intent extra: when true, the page follows the user automatically once the status shows they
     * are not yet followed, and back navigation rebuilds the parent task stack.
     */
    public static String FOLLOW_USER = "follow_user";

    private UserProfile userProfile;
    private DiaryJson.User user;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    private FollowStatus followStatus;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Backing list shared with the adapter; after a diary load it holds a DiaryLabelItem at index
     * 0, then either one MessageItem or one DiaryItem per diary.
     */
    private final ArrayList<RecyclerViewItem> recyclerViewItems  = new ArrayList<>();

    private TravellerAdapter diaryAdapter;

    private TextView followerText;

    private UILoader uiLoader;

    private boolean deepLinkToFollowUser;

    public static final String USER = "user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.traveller);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
        }


        ImageView toolbarImageView = (ImageView) findViewById(R.id.backdrop);
        // Glide blurs and center-crops the backdrop; any exception is swallowed and the header
        // stays blank.
        try {

            Glide.with(this)
                    .load(R.drawable.backdrop2)
                    .bitmapTransform(new BlurTransformation(this, Glide.get(this).getBitmapPool(), 10),
                            new CenterCrop(this))
                    .into(toolbarImageView);
        }catch (Exception e){//Go blank
            }

        // Pins the loading spinner to the top centre of its CoordinatorLayout.
        CoordinatorLayout.LayoutParams cl = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        cl.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        View loadingSpinner = findViewById(R.id.loading_spinner);
        loadingSpinner.setLayoutParams(cl);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followUser();
            }
        });

        // The button starts fully transparent and scaled to zero; onComplete reveals it only after
        // follow status has parsed.
        fab.setAlpha(0f);
        fab.animate().scaleX(0).scaleY(0);
        final CoordinatorLayout loadingContainer = findViewById(R.id.loading_container);

        RecyclerView diaryRecyclerView = (RecyclerView) findViewById(R.id.traveller_recycler_view);
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this);
        diaryRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        diaryAdapter = new TravellerAdapter(this ,this, recyclerViewItems);

        diaryRecyclerView.setAdapter(diaryAdapter);

        swipeRefresh  = (SwipeRefreshLayout) findViewById(R.id. swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        // UILoader switches between the loading container and the swipeRefresh content; showLoader
        // runs now, and showContent runs on each exit path of the diary load.
        uiLoader = new UILoader(this, loadingContainer, swipeRefresh);

        uiLoader.showLoader();

        findViewById(R.id.inviteView).setVisibility(View.GONE);

        // With inviteView gone, the follower text gets a start margin taken from dim16dp.
        ConstraintLayout.LayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.followerText).getLayoutParams();
        constraintLayoutParams.setMarginStart((int)getResources().getDimension(R.dimen.dim16dp));
        findViewById(R.id.followerText).setLayoutParams(constraintLayoutParams);

        user = getIntent().getParcelableExtra(USER);
        // Without a user the screen stops here: no requests are made, the loader is dismissed and
        // an indefinite Snackbar explains why. onRefresh checks the same null.
        if(user== null) {
            Snackbar.make(toolbar, "traveller is undefined", Snackbar.LENGTH_INDEFINITE).show();

            uiLoader.showContent();
            return;
        }

        CollapsingToolbarLayout cToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        cToolbarLayout.setTitle(user.name);

        TextView tv = findViewById(R.id.userName);

        tv.setText(user.name);

        CircleImageView profilePicture = findViewById(R.id.profile_image);

        // The picture loads only for a non-empty URL; tapping it opens ImageViewer with that
        // single path.
        if(user.picture!= null && !user.picture.equals("")) {
            try {
            Glide.with(this)
                    .load(user.picture)
                    .crossFade()
                    .centerCrop()
                    .into(profilePicture);
                profilePicture.setAlpha(1f);

                profilePicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    Intent intent = new Intent(TravellerAct.this, ImageViewer.class);
                    intent.putExtra(ImageViewer.IMAGE_PATHS, new String[]{user.picture});
                    startActivity(intent);
                    }
                });
            }catch (Exception e){
            }
        }

        followerText = (TextView) findViewById(R.id.followerText);
        // Counts arrive as strings on DiaryJson.User and are shown with the localized word, e.g.
        // "12 followers".
        followerText.setText(user.follower_count + " " +  getString(R.string.followers));

        followerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFollowAct(0);
            }
        });

        TextView followingText= (TextView) findViewById(R.id.followingText);
        followingText.setText(user.following_user_count + " " +  getString(R.string.following));

        followingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFollowAct(1);
            }
        });


        userProfile = UserProfile.getInstance(this);

        // On your own profile the follow button is hidden and no status is requested; otherwise
        // the status request runs.
        if(userProfile != null && user.id.equals(userProfile.getId())) {

            fab.setVisibility(View.GONE);
        }else{
            executeFollowStatusRequest();
        }

        //has the user ask to follow
        deepLinkToFollowUser = getIntent().getBooleanExtra(FOLLOW_USER, false);

        // Diaries load whatever the follow status is, including on your own profile.
        executeTravellerDiaryRequest();
    }

    /**
     * Asks the server whether the current profile follows this user; the answer is handled in the
     * FOLLOW_STATUS_REQUEST branch of onComplete.
     */
    private void executeFollowStatusRequest() {

        ServerRequest request = new ServerRequest(this, FOLLOW_STATUS_REQUEST, this);

        ServerRequest.Task task = new ServerRequest.Task();
        task.api =
                "api/m/user/" + userProfile.getId() + "/follow/" + user.id  + "/status";

        Log.i(App.Companion.getLOG_I(), "api request " + task.api);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  task);
    }
    /**
     * request 0 opens the followers list and any other value opens the following list; FollowAct
     * receives the user, its id, a title and the code.
     */
    private void startFollowAct(int request){
        Intent intent = new Intent(this, FollowAct.class);
        intent.putExtra("userId", user.id);
        intent.putExtra("user", user);

        if(request == 0){
            intent.putExtra("title", "Follower");
            intent.putExtra("request", 0);
        }else{
            intent.putExtra("title", "Following");
            intent.putExtra("request", 1);
        }

        startActivity(intent);
    }


    /**
     * Toggles following optimistically: it flips followStatus, refreshes the UI through
     * updateFollow, then calls api/m/user/{viewer}/{follow|unfollow}/{user}. It does nothing until
     * status has loaded, and any value other than "0" counts as followed.
     */
    private void followUser(){
        Log.i(App.Companion.getLOG_I(), "follow user");

        if(this.followStatus == null){
            Log.i(App.Companion.getLOG_I(), "follow status is not ready");
            return;
        }

        //follow
        int request;
        String followUrl;
        if(followStatus.follow_status.equals("0")){
            followStatus.follow_status = "1";
            request = FOLLOW_REQUEST;
            followUrl = "follow";
        }else{//unfollow
            followStatus.follow_status = "0";
            request = UNFOLLOW_REQUEST;
            followUrl = "unfollow";
        }

        updateFollow();

        ServerRequest followRequest = new ServerRequest(this, request , this);

        ServerRequest.Task task = new ServerRequest.Task();
        task.api =
                "api/m/user/" + userProfile.getId() + "/" + followUrl + "/" + user.id;

        Log.i(App.Companion.getLOG_I(), "api request " + task.api);
        followRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed() ;
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The path combines the traveller's id with the current profile's id as visitor; it runs on
     * create and on every pull-to-refresh.
     */
    private void executeTravellerDiaryRequest() {

        ServerRequest request = new ServerRequest(this, TRAVELLER_DIARY_REQUEST , this);

        ServerRequest.Task task = new ServerRequest.Task();
        task.api = "api/m/user/" + user.id + "/visitor/" + UserProfile.getInstance(this).getId() + "/diaries";

        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  task);
    }

    /**
     * A failed follow or unfollow undoes the optimistic flip, and updateFollow then reverses the
     * count as well: a follow tap takes "12" to "13", and a failed request sets status back to "0"
     * and returns it to "12".
     */
    @Override
    public void onComplete(int requestCode, Boolean success, Bundle bundle) {

        if(requestCode == FOLLOW_REQUEST && !success){
            if(followStatus != null){
                followStatus.follow_status = "0";
            }
                updateFollow();

            return;
        }
        if(requestCode == UNFOLLOW_REQUEST && !success){
            if(followStatus != null){
                followStatus.follow_status = "1";
            }
            updateFollow();

            return;
        }

        /**
         * Handle get follow status
         */
        if(requestCode == FOLLOW_STATUS_REQUEST){

            // If the status request fails, followStatus stays null and the button stays hidden, so
            // following remains disabled.
            if(!success){
                Log.wtf(App.Companion.getLOG_I(), "Unable to get follow status request");
                return ;
            }

            String followStatusString = bundle.getString("returnString");

            if(followStatusString == null){
                Log.wtf(App.Companion.getLOG_I(), "Unable to retrieve follow status");
                return;
            }

            try{
            Gson gson = new Gson();

                followStatus = gson.fromJson(followStatusString, FollowStatus.class);

                // The icon is set directly here rather than through updateFollow, so the first
                // load shows no Snackbar and does not change the follower count.
                if(followStatus.follow_status.equals("1")) {
                    fab.setImageResource(R.drawable.ic_group_black_24px);
                }else {
                    fab.setImageResource(R.drawable.ic_person_add_black_24px);
                }



                fab.setAlpha(1f);
                fab.animate().scaleX(1).scaleY(1);

                //make request to follow this user
                if(deepLinkToFollowUser && followStatus.follow_status.equals("0")){
                    // The automatic follow runs only when the user is not yet followed, so
                    // reopening with FOLLOW_USER never unfollows.
                    followUser();
                }

            }catch (Exception e){
                Log.wtf(App.Companion.getLOG_I(), "Unable to parse follow status");
            }

        }

        /**
         * Handle get traveller diaries request
         */
        if(requestCode == TRAVELLER_DIARY_REQUEST) {

            // Each failure path (request error, null body or parse error) shows the same
            // indefinite Snackbar, dismisses the loader and leaves the old list in place.
            if(!success){
                Snackbar snackBar =Snackbar.make(toolbar, "Unable to retrieve traveller journal", Snackbar.LENGTH_INDEFINITE);
                snackBar.show();

                uiLoader.showContent();

                return;
            }

            String diaryString = bundle.getString("returnString");
            if(diaryString == null){
                Snackbar snackBar =Snackbar.make(toolbar, "Unable to retrieve traveller journal", Snackbar.LENGTH_INDEFINITE);
                snackBar.show();

                uiLoader.showContent();

                return;
            }

            DiaryJson[] diaries;
            try{
            Gson gson = new Gson();
            diaries = gson.fromJson(diaryString,
                    DiaryJson[].class);
            // Gson returns null for an empty body; this is treated as zero diaries, so the empty
            // message appears instead of a crash.
            if(diaries == null) diaries = new DiaryJson[0];
            }catch (Exception e){
                Snackbar snackBar =Snackbar.make(toolbar, "Unable to retrieve traveller journal", Snackbar.LENGTH_INDEFINITE);
                snackBar.show();

                uiLoader.showContent();

                return;
            }

            Log.i(App.Companion.getLOG_I(), diaryString);

            // The list is rebuilt from scratch on each successful load, so a refresh replaces
            // items instead of appending them.
            recyclerViewItems.clear();
            recyclerViewItems.add(new DiaryLabelItem());

            if(diaries.length == 0){
                String message = user.name + " has not write any journal yet";
                MessageItem messageItem = new MessageItem(message);
                recyclerViewItems.add(messageItem);
            }else{
                for(DiaryJson n : diaries){

                    RecyclerViewItem item = DiaryItem.newInstance(n);
                    recyclerViewItems.add(item);
                }
            }

            // The adapter is told the whole list changed because items were cleared and re-added,
            // not edited in place.
            diaryAdapter.notifyDataSetChanged();

            swipeRefresh.setRefreshing(false);
            uiLoader.showContent();

        }
    }

    /**
     * Brings the button icon, a confirmation Snackbar and the follower count in line with
     * followStatus: "1" adds one and "0" subtracts one. It is called after every flip, including
     * rollbacks, so a flip and its rollback cancel out. A count that does not parse as an integer
     * is left unchanged.
     */
    private void updateFollow() {

        if(followStatus != null) {
            if (followStatus.follow_status.equals("1")) {
                fab.setImageResource(R.drawable.ic_group_black_24px);
                Snackbar mSnackBar = Snackbar.make(toolbar, "You are now following " + user.name, Snackbar.LENGTH_SHORT);
                mSnackBar.show();

                try{
                    user.follower_count =  String.valueOf(Integer.parseInt(user.follower_count) + 1);
                    followerText.setText(user.follower_count + " " +  getString(R.string.followers));
                }catch (Exception e){}
            }


            if (followStatus.follow_status.equals("0")) {
                fab.setImageResource(R.drawable.ic_person_add_black_24px);
                Snackbar mSnackBar = Snackbar.make(toolbar, "You are now unfollow " + user.name, Snackbar.LENGTH_SHORT);
                mSnackBar.show();

                try{
                    user.follower_count =  String.valueOf(Integer.parseInt(user.follower_count) - 1);
                    followerText.setText(user.follower_count + " " +  getString(R.string.followers));
                }catch (Exception e){}
            }
        }
    }

    @Override
    public void onRefresh() {
        if(user == null){
            swipeRefresh.setRefreshing(false);
            return;
        }
        executeTravellerDiaryRequest();
    }

    /**
     * position indexes recyclerViewItems directly. A diary opens if it is public, or if it is
     * private with invite_follow "true"; in the private case ViewJournalAct also receives INVITED.
     * Any other status only shows a Snackbar.
     */
    @Override
    public void onItemClick(View v, int position) {

        DiaryItem item = (DiaryItem) recyclerViewItems.get(position);

        if("public".equals(item.diaryJson.status) || ("private".equals(item.diaryJson.status) && item.diaryJson.invite_follow.equals("true"))){

            Log.i(App.Companion.getLOG_I(), position +" " + "position is clicked");
            Intent intent = new Intent(this, ViewJournalAct.class);
            intent.putExtra(App.Companion.getDIARY(), ((DiaryItem) recyclerViewItems.get(position)).diaryJson);

            if("private".equals(item.diaryJson.status) && item.diaryJson.invite_follow.equals("true")){
                intent.putExtra(ViewJournalAct.INVITED, true);
            }

            startActivity(intent);

        }else {

            Snackbar mSnackBar = Snackbar.make(toolbar, "Private journal is not public accessible", Snackbar.LENGTH_LONG);

            mSnackBar.show();
        }
    }

    @Override
    public void onItemMenuClick(View v, int position) {

    }

    /**
     * When opened with FOLLOW_USER, back and the toolbar up arrow both start the declared parent
     * activity with its stack instead of just finishing.
     */
    @Override
    public void onBackPressed() {
        if(deepLinkToFollowUser) {
            //moving backward
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        }else{
            finish();
        }
    }
}
