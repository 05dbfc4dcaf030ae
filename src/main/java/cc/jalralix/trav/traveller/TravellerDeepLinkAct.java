/*
 * Shows a traveller's profile header and that traveller's diary list. onCreate builds the views
 * and the adapter, reads the traveller from the USER intent extra, renders name, picture and
 * counts, and starts a background diary request. onComplete parses the JSON reply into rows and
 * refreshes the adapter, and pull-to-refresh reruns the same request. Tapping a diary, its menu or
 * the message button only shows a login prompt, whose action opens LoginAct with this traveller
 * and closes this screen.
 */
package cc.jalralix.trav.traveller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.explore.list.view.DiaryItem;
import cc.jalralix.trav.explore.list.view.DiaryLabelItem;
import cc.jalralix.trav.explore.list.view.RecyclerViewItem;
import cc.jalralix.trav.login.LoginAct;
import cc.jalralix.trav.util.UILoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.BlurTransformation;

import world.trav.App;
import world.trav.util.Log;

public class TravellerDeepLinkAct extends AppCompatActivity implements TravellerAdapter.Callback, SwipeRefreshLayout.OnRefreshListener, ServerRequest.Callback {

    public static final String USER = "user";
    /**
     * This code is passed to ServerRequest and checked in onComplete to recognise the diary reply.
     */
    private static final int TRAVELLER_DIARY_REQUEST = 1;
    /**
     * The adapter keeps a reference to this exact list, and onComplete clears and refills it in
     * place, so it must stay the same instance.
     */
    private final ArrayList<RecyclerViewItem> recyclerViewItems = new ArrayList<>();
    private Toolbar toolbar;
    private TravellerAdapter diaryAdapter;
    private DiaryJson.User user;
    private SwipeRefreshLayout swipeRefresh;
    private UILoader uiLoader;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.traveller_deep_link);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView backdropView = (ImageView) findViewById(R.id.backdrop);

        try {
            // The backdrop is blurred with radius 10 and center-cropped. If setting up the load
            // throws, the backdrop stays as the layout defines it.
            Glide.with(this).load(R.drawable.backdrop2)
                    .bitmapTransform(new BlurTransformation(this, Glide.get(this).getBitmapPool(), 10), new CenterCrop(this))
                    .into(backdropView);
        } catch (Exception ignored) {
        }

        // The spinner's layout params are replaced so that it sits centered at the top of its
        // coordinator container.
        android.support.design.widget.CoordinatorLayout.LayoutParams spinnerLayoutParams =
                new android.support.design.widget.CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        findViewById(R.id.loading_spinner).setLayoutParams(spinnerLayoutParams);

        FloatingActionButton msgFab = (FloatingActionButton) findViewById(R.id.msg);
        msgFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogin();
            }
        });

        CoordinatorLayout loadingContainer = findViewById(R.id.loading_container);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.traveller_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is attached while the list is still empty, so no rows show until onComplete
        // fills it.
        diaryAdapter = new TravellerAdapter(TravellerDeepLinkAct.this, this, recyclerViewItems);
        recyclerView.setAdapter(diaryAdapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swip_refresh);
        swipeRefresh.setOnRefreshListener(this);

        // The loader stays shown until showContent is called, which happens on every exit path of
        // onComplete and when no traveller is given.
        uiLoader = new UILoader(this, loadingContainer, swipeRefresh);
        uiLoader.showLoader();

        findViewById(R.id.inviteView).setVisibility(View.GONE);

        TextView followerView = (TextView) findViewById(R.id.followerText);
        ConstraintLayout.LayoutParams constraintLayoutParams =
                (ConstraintLayout.LayoutParams) followerView.getLayoutParams();

        // The follower text is given a 16dp start margin here, with the invite view next to it
        // hidden.
        constraintLayoutParams.setMarginStart((int) getResources().getDimension(R.dimen.dim16dp));
        findViewById(R.id.followerText).setLayoutParams(constraintLayoutParams);

        // The traveller comes only from the intent. When it is absent, an indefinite snackbar is
        // shown and no request is made, and onRefresh checks for the same case.
        user = getIntent().getParcelableExtra(USER);

        if (user == null) {
            Snackbar.make(toolbar, "traveller is undefined", Snackbar.LENGTH_INDEFINITE).show();
            uiLoader.showContent();
            return;
        }

        // render user's info
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        collapsingToolbarLayout.setTitle(user.name);
        ((TextView) findViewById(R.id.name)).setText(user.name);

        CircleImageView userPicView = (CircleImageView) findViewById(R.id.user_pic);
        try {
            Glide.with(this)
                    .load(user.picture)
                    .crossFade()
                    .centerCrop()
                    .into(userPicView);
            // The Glide load runs asynchronously, so the view is made fully opaque straight away
            // rather than when the picture arrives.
            userPicView.setAlpha(1f);
        } catch (Exception ignored) {
        }

        followerView.setText(user.follower_count + " " +
                getString(R.string.followers));

        TextView followingView = (TextView) findViewById(R.id.followingText);
        followingView.setText(user.following_user_count + " " +
                getString(R.string.following));

        executeTravellerDiaryRequest();

    }

    private void executeTravellerDiaryRequest() {
        // A fresh ServerRequest is built on every call because an AsyncTask can run only once. The
        // thread pool executor lets it run alongside other tasks instead of queuing on the serial
        // one.
        ServerRequest request = new ServerRequest(this, TRAVELLER_DIARY_REQUEST, this);
        ServerRequest.Task task = new ServerRequest.Task();
        // For a traveller with id 42 the path is "api/user/42/diary".
        task.api = "api/user/" + user.id + "/diary";

        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
    }

    private void showLogin() {
        Snackbar.make(toolbar, "Please login to continue", Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.login, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(TravellerDeepLinkAct.this, LoginAct.class);
                        // These extras tell LoginAct where to route back, to follow this
                        // traveller, and which traveller it is. finish removes this screen from
                        // the back stack.
                        intent.putExtra("route_activity", "traveller");
                        intent.putExtra(TravellerAct.FOLLOW_USER, true);
                        intent.putExtra(USER, user);
                        startActivity(intent);
                        finish();
                    }
                }).show();
    }

    @Override
    public void onItemClick(View view, int position) {
        showLogin();
    }

    @Override
    public void onItemMenuClick(View view, int position) {
        showLogin();
    }

    @Override
    public void onRefresh() {
        if (user == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        executeTravellerDiaryRequest();
    }

    @Override
    public void onComplete(int requestCode, Boolean success, Bundle result) {
        if (requestCode == TRAVELLER_DIARY_REQUEST) {
            // Each failure path shows an indefinite snackbar and reveals the content while keeping
            // the rows already shown.
            if (!success) {
                Snackbar.make(toolbar, "Unable to retrieve traveller diaries", Snackbar.LENGTH_INDEFINITE).show();
                uiLoader.showContent();
                return;
            }

            String returnString = result.getString("returnString");

            if (returnString == null) {
                Snackbar.make(toolbar, "Unable to retrieve traveller diaries", Snackbar.LENGTH_INDEFINITE).show();
                uiLoader.showContent();
                return;
            }

            DiaryJson[] jsons;

            try {
                jsons = new Gson().fromJson(returnString, DiaryJson[].class);
                // Gson returns null for empty or "null" input, and that case is treated as zero
                // diaries.
                if (jsons == null) jsons = new DiaryJson[0];
            } catch (Exception e) {
                Snackbar.make(toolbar, "Unable to retrieve traveller diaries", Snackbar.LENGTH_INDEFINITE).show();
                uiLoader.showContent();
                return;
            }

            Log.i(App.Companion.getLOG_I(), returnString);

            // The rows are rebuilt from scratch with the label first, then either one message row
            // or one DiaryItem per diary. For example, 3 diaries give 4 rows, and none gives a
            // label plus a message.
            recyclerViewItems.clear();

            recyclerViewItems.add(new DiaryLabelItem());

            if (jsons.length == 0) {
                String message = user.name + " has not write any journal yet";
                RecyclerViewItem recyclerViewItem = new MessageItem(message);
                recyclerViewItems.add(recyclerViewItem);
            } else {
                for (DiaryJson diaryJson : jsons) {
                    RecyclerViewItem recyclerViewItem = DiaryItem.newInstance(diaryJson);
                    recyclerViewItems.add(recyclerViewItem);
                }
            }

            // The whole list is replaced, so a full data-set change notice is used instead of
            // per-item updates.
            diaryAdapter.notifyDataSetChanged();

            swipeRefresh.setRefreshing(false);
            uiLoader.showContent();
        }
    }
}
