/*
 * Fetches and shows either the followers or the followed users of one user, and turns a tap on a
 * row into a traveller screen. onCreate reads the intent extras and shows a loader. For the user
 * id it falls back to the logged-in profile's id when none is passed, then starts one
 * ServerRequest. onComplete receives the reply with the same request code, parses it into users
 * and hands them to fillInAdapter, which builds the row list, swaps the loader for content and
 * sets an empty-state text. The items field is shared with onUserClick, which indexes it by
 * adapter position; an empty own-follower list opens an invite sheet whose choice returns through
 * onInviteClick.
 */
package cc.jalralix.trav.user.follow;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAct;
import cc.jalralix.trav.app.InviteBottomSheet;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.traveller.TravellerAct;
import cc.jalralix.trav.util.AppRecyclerView;
import cc.jalralix.trav.util.UILoader;

import com.google.gson.Gson;

import java.util.ArrayList;

import world.trav.App;
import world.trav.util.Log;

public class FollowAct extends AppCompatActivity implements InviteBottomSheet.Callback, ServerRequest.Callback, FollowAdapter.Callback {


    /**
     * Request code for startActivityForResult on the invite screen; its value 2 stays apart from
     * the two server request codes 0 and 1.
     */
    private static final int INVITE_REQUEST = 2;
    /**
     * These values serve both as the REQUEST extra and as the ServerRequest request code, so
     * onComplete can tell which list came back.
     */
    public static final int FOLLOWER_REQUEST = 0;
    public static final int FOLLOWING_REQUEST = 1;
    /**
     * Intent extra keys read in onCreate: USER holds a parcelable user used only for empty-state
     * wording, USER_ID picks whose list is fetched, and TITLE optionally replaces the toolbar
     * title.
     */
    public static final String USER = "user";
    public static final String REQUEST = "request";
    public static final String USER_ID = "userId";
    public static final String TITLE = "title";

    private RecyclerView recyclerView;
    private UserProfile userProfile;
    private InviteBottomSheet inviteBottomSheet;
    /**
     * Any value other than FOLLOWER_REQUEST is treated as the following list by executeRequest.
     */
    private int request;
    private DiaryJson.User user;
    private String userId;
    /**
     * Rebuilt in fillInAdapter and handed to the adapter; onUserClick reads it by adapter
     * position, so it must stay the same list the adapter holds.
     */
    private ArrayList<AppRecyclerView.Item> items;
    private UILoader loader;

    @Override
    public void onInviteClick(int inviteId) {
        // The sheet is null until the empty-state text has been tapped at least once.
        if (inviteBottomSheet != null)
            inviteBottomSheet.dismiss();

        // Only the in-app traveller invite opens a screen
        if (inviteId == 1) {
            startActivityForResult(AppAct.createFollowTravellerInviteIntent(this), INVITE_REQUEST);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);

        String title = getIntent().getStringExtra(TITLE);
        if (title != null) {
            setTitle(title);
        }

        // The loader toggles between the loading container and the recycler; it is shown before
        // the request so the list stays hidden until fillInAdapter calls showContent.
        loader = new UILoader(this, findViewById(R.id.loading_container), findViewById(R.id.recycler));
        loader.showLoader();

        // Without the extra the screen shows followers.
        request = getIntent().getIntExtra(REQUEST, FOLLOWER_REQUEST);
        user = getIntent().getParcelableExtra(USER);
        userId = getIntent().getStringExtra(USER_ID);

        userProfile = UserProfile.getInstance(this);
        // With no USER_ID the logged-in user's lists are fetched, and fillInAdapter then picks the
        // own-list empty-state wording.
        if (userId == null && userProfile != null) {
            userId = userProfile.getId();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Started last because the endpoint path is built from userId.
        executeRequest();

    }

    /**
     * Called from onCreate and from both retry listeners, so a retry reuses the current request
     * kind and userId.
     */
    private void executeRequest() {
        if (request == FOLLOWER_REQUEST) {
            executeFollowerRequest();
        } else {
            executeFollowingRequest();
        }
    }

    private void executeFollowingRequest() {
        // The code passed here comes back as the first argument of onComplete; for userId "42" the
        // path is "api/m/user/42/following".
        ServerRequest sr = new ServerRequest(this, FOLLOWING_REQUEST, this);

        ServerRequest.Task task = new ServerRequest.Task();
        task.api = "api/m/user/" + userId + "/following";
        sr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
    }

    private void executeFollowerRequest() {
        ServerRequest sr = new ServerRequest(this, FOLLOWER_REQUEST, this);

        ServerRequest.Task task = new ServerRequest.Task();
        task.api = "api/m/user/" + userId + "/follower";
        sr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
    }

    /**
     * Both branches follow the same steps: on failure show an error whose retry shows the loader
     * and re-sends, skip a missing payload, parse a JSON array of users, show a snackbar if
     * parsing throws, and otherwise fill the list. Codes other than the two are ignored.
     */
    @Override
    public void onComplete(int request, Boolean success, Bundle data) {
        if (request == FOLLOWING_REQUEST) {
            if (!success) {
                Log.wtf(App.Companion.getLOG_I(), "Failed to get following from server");
                loader.showLoadError("Oops! Unable to load following info.", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loader.showLoader();
                        executeRequest();
                    }
                });
                return;
            }

            // The reply body is expected under "returnString" as a JSON array of users.
            if (data.getString("returnString") == null) {
                Log.wtf(App.Companion.getLOG_I(), "Return data is null");
                return;
            }

            String json = data.getString("returnString");

            DiaryJson.User[] following;
            try {
                // Any exception from Gson is treated as a parse failure, leaving the current view
                // unchanged apart from the snackbar.
                following = new Gson().fromJson(json, DiaryJson.User[].class);
            } catch (Exception e) {
                Log.wtf(App.Companion.getLOG_I(), "json parsing error");
                Snackbar.make(recyclerView, "Unable to parse following info", Snackbar.LENGTH_SHORT).show();
                return;
            }

            fillInAdapter(following);
        }

        if (request == FOLLOWER_REQUEST) {
            if (!success) {
                Log.wtf(App.Companion.getLOG_I(), "Failed to get follower from server");
                // The retry listener calls executeRequest, which again picks the endpoint from the
                // request field.
                loader.showLoadError("Oops! Unable to load followers.", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loader.showLoader();
                        executeRequest();
                    }
                });
                return;
            }

            if (data.getString("returnString") == null) {
                Log.wtf(App.Companion.getLOG_I(), "Return data is null");
                return;
            }

            String json = data.getString("returnString");

            DiaryJson.User[] follower;
            try {
                follower = new Gson().fromJson(json, DiaryJson.User[].class);
            } catch (Exception e) {
                Log.wtf(App.Companion.getLOG_I(), "json parsing error");
                Snackbar.make(recyclerView, "Unable to parse follower", Snackbar.LENGTH_SHORT).show();
                return;
            }

            fillInAdapter(follower);

        }
    }

    /**
     * Builds one FollowItem per user in server order, replaces the adapter, then sets the
     * empty-state text: own follower list gets a tappable invite prompt, other lists get wording
     * that includes the user's name when the USER extra was given.
     */
    private void fillInAdapter(DiaryJson.User[] users) {
        items = new ArrayList<AppRecyclerView.Item>();
        for (DiaryJson.User u : users) {
            items.add(new FollowItem(u));
        }

        // Swaps the loader out for the recycler before the new adapter is attached.
        loader.showContent();

        FollowAdapter adapter = new FollowAdapter(this, items, this);
        recyclerView.setAdapter(adapter);


        TextView tv = (TextView) findViewById(R.id.recyclerViewText);
        if (items.size() == 0) {
            // The list counts as the viewer's own only when userId matches the logged-in profile
            // id; with no profile it is worded as another traveller's list.
            if (userProfile != null && userId.equals(userProfile.getId())) {

                if (request == FOLLOWER_REQUEST) {
                    tv.setText(getString(R.string.invite_friends_to_follow));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new sheet is created on each tap and kept so onInviteClick can
                            // dismiss it.
                            inviteBottomSheet = new InviteBottomSheet();
                            inviteBottomSheet.show(getSupportFragmentManager(), "invite");
                        }
                    });
                } else {
                    tv.setText(getString(R.string.you_have_not_following_anyone_yet));
                }
            } else {
                if (request == FOLLOWER_REQUEST) {
                    if (user != null) {
                        // The name is appended after the string with a single space; for the
                        // following list below it is placed before it.
                        tv.setText(getString(R.string.be_the_first_to_follow) + " " + user.name);
                    } else {
                        tv.setText(getString(R.string.be_the_first_to_follow_this_traveller));
                    }
                } else {
                    if (user != null) {
                        tv.setText(user.name + " " + getString(R.string.has_not_following_anyone_yet));
                    } else {
                        tv.setText(getString(R.string.this_traveller_has_not_following_anyone_yet));
                    }

                }
            }
        } else {
            // With at least one row the empty-state text is hidden.
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUserClick(int position) {
        AppRecyclerView.Item item = items.get(position);
        if (item instanceof FollowItem) {
            FollowItem followItem = (FollowItem) item;
            Intent intent = new Intent(this, TravellerAct.class);
            intent.putExtra("user", followItem.user);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
