/*
 * Hosts ProfileFragment and turns its callbacks into an activity result: each logout path and each
 * profile change calls setResult with RESULT_OK and an "action" extra holding one of the
 * LOGOUT_VIA_* or UPDATE_PROFILE_* codes. A name edit from ProfileNameDialog is applied locally
 * first and then sent to the server as a PUT request. onComplete restores the previous name if
 * that request fails. A Facebook access-token tracker treats the current token becoming null as a
 * Facebook logout.
 */
package cc.jalralix.trav.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.ServerRequest;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

import world.trav.App;
import world.trav.util.Log;

public class ProfileAct extends AppCompatActivity implements ProfileFragment.Callback, ProfileNameDialog.Callback, ServerRequest.Callback {

    /**
     * These codes go into the "action" extra of the result Intent. UPDATE_PROFILE_REQUEST is
     * instead the ServerRequest code that onComplete matches.
     */
    public static final int LOGOUT_VIA_FB = 0;
    public static final int LOGOUT_VIA_EMAIL = 1;
    public final static int LOGOUT_VIA_GOOGLE = 2;
    public final static int UPDATE_PROFILE_PICTURE = 5;
    public static final int UPDATE_PROFILE_NAME = 4;
    private static final int UPDATE_PROFILE_REQUEST = 3;
    private Toolbar toolbar;
    private ProfileFragment profileFragment;
    private AccessTokenTracker accessTokenTracker;
    private CallbackManager callbackManager;
    /**
     * Holds the name from before the last edit, so a failed server update can restore it.
     */
    private String oldUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        profileFragment = new ProfileFragment();
        transaction.replace(R.id.fragment_frame, profileFragment);
        transaction.commit();

        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // An AccessTokenTracker starts tracking as soon as it is constructed, and onDestroy stops
        // it.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (oldAccessToken != null) {
                    Log.d("trav_info", "oldAccessToken=present");
                } else {
                    Log.d("trav_info", "oldAccessToken=" + null);
                }
                if (currentAccessToken != null) {
                    Log.d("trav_info", "currentAccessToken=present");
                } else {
                    Log.d("trav_info", "currentAccessToken=" + null);
                    // A null current token means the Facebook session ended, so the activity
                    // finishes with LOGOUT_VIA_FB.
                    logoutViaFB();
                }
            }
        };

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        // The toolbar's up arrow behaves like back and finishes the activity.
        if (item_id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void logoutViaEmail() {
        setResult(RESULT_OK, new Intent().putExtra("action", LOGOUT_VIA_EMAIL));
        this.finish();
    }

    @Override
    public void logoutViaGoogle() {
        setResult(RESULT_OK, new Intent().putExtra("action", LOGOUT_VIA_GOOGLE));
        this.finish();
    }

    public void logoutViaFB() {
        setResult(RESULT_OK, new Intent().putExtra("action", LOGOUT_VIA_FB));
        this.finish();
    }


    @Override
    public void onProfilePictureChanged() {
        // Unlike the logout callbacks, this does not finish the activity. A later setResult
        // replaces it, so a name change after a picture change leaves only UPDATE_PROFILE_NAME.
        setResult(RESULT_OK, new Intent().putExtra("action", UPDATE_PROFILE_PICTURE));
    }

    @Override
    public void onSave(String name) {
        UserProfile userProfile = UserProfile.getInstance();
        // An unchanged name sends no request and sets no result.
        if (!name.equals(userProfile.getName())) {
            oldUserName = userProfile.getName();
            // The name is set locally before the request, so the name row shows the new value at
            // once.
            userProfile.setName(name);
            if (profileFragment != null && profileFragment.isAdded()) {
                profileFragment.invalidateName();
            }

            ServerRequest serverRequest = new ServerRequest(this, UPDATE_PROFILE_REQUEST, this);
            ServerRequest.Task updateProfileTask = new ServerRequest.Task();
            updateProfileTask.httpMethod = "PUT";
            updateProfileTask.api = "api/m/user/" + userProfile.getId();
            // Uri.encode escapes the value, so "Ann Lee" is sent as "name=Ann%20Lee".
            updateProfileTask.urlData = "name=" + Uri.encode(userProfile.getName());
            serverRequest.execute(updateProfileTask);

            // The result is set when the request starts, before onComplete reports the server's
            // answer.
            setResult(RESULT_OK, new Intent().putExtra("action", UPDATE_PROFILE_NAME));
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes directly, and any result already set is kept.
        this.finish();
    }

    @Override
    public void onComplete(int requestCode, Boolean result, Bundle data) {
        if (requestCode == UPDATE_PROFILE_REQUEST) {
            if (result) {
                Log.i(App.Companion.getLOG_I(), "update profile to server successfully");
            } else {
                // With no errorMessage in the bundle, the snackbar reads just ". Try again.".
                String errorMessage = "";
                if (data.getString("errorMessage") != null) {
                    errorMessage = data.getString("errorMessage");
                }

                // Puts back the pre-edit name and redraws the fragment's name row, but only while
                // the fragment is attached.
                if (oldUserName != null) {
                    UserProfile.getInstance().setName(oldUserName);
                    if (profileFragment != null && profileFragment.isAdded()) {
                        profileFragment.invalidateName();
                    }
                }
                Snackbar.make(toolbar, errorMessage + ". Try again.", Snackbar.LENGTH_LONG).show();
                Log.i(App.Companion.getLOG_I(), "Unable to update profile to server:" + errorMessage);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();
    }
}
