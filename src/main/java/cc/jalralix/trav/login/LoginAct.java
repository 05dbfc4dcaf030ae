/*
 * Login screen that offers Facebook, Google, email sign-in and sign-up, where every successful
 * route ends in routeDefaultActivity. For Facebook, the LoginButton reports to onSuccess, which
 * fires a Graph "me" request whose answer arrives in onCompleted. That starts LoginWithFBWorker,
 * and its result comes back in onPostConstruct. For Google, the button launches the sign-in
 * Intent; onActivityResult turns the account into parameters for LoginWithGoogleWorker, and
 * onPostTask handles its outcome. Email sign-in and sign-up run in child activities and count as a
 * login when they return RESULT_OK.
 */
package cc.jalralix.trav.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.explore.diary.ViewJournalAct;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.traveller.TravellerAct;
import cc.jalralix.trav.util.Util;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

import world.trav.App;
import world.trav.activity.main.view.AppMainAct;
import world.trav.util.Log;

public class LoginAct extends AppCompatActivity implements FacebookCallback<LoginResult>, GraphRequest.GraphJSONObjectCallback, LoginWithFBWorker.Callback, GoogleApiClient.OnConnectionFailedListener, AppAsyncTask.Callback {

    /**
     * Activity request codes for the sign-up and email screens, matched in onActivityResult.
     */
    private static final int SIGNUP_REQUEST = 1;
    private static final int LOGIN_WITH_EMAIL_REQUEST = 2;
    /**
     * Not an activity request code: it tags the Google worker task and is matched in onPostTask.
     */
    private static final int LOGIN_WITH_GOOGLE_REQUEST = 3;
    /**
     * Request code of the Google sign-in Intent, matched in onActivityResult.
     */
    private static final int SIGN_IN_WITH_GOOGLE_REQUEST = 9001;

    /**
     * Intent extra that names where to go after login; its values are the two route constants
     * below, and any other or missing value opens the main screen.
     */
    public static final String ROUTE_ACTIVITY = "route_activity";
    public static final String ROUTE_TRAVELLER = "traveller";
    public static final String ROUTE_JOURNAL = "journal";

    /**
     * Every activity result is forwarded to it in onActivityResult; without that forwarding the
     * Facebook callbacks on this activity would not fire.
     */
    private CallbackManager callbackManager;
    private ProgressBar progressBar;

    /**
     * Captured in onSuccess and handed to the worker in onCompleted.
     */
    private String fbAccessToken;
    private GoogleApiClient mGoogleApiClient;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        callbackManager = CallbackManager.Factory.create();

        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        // The email permission matches the email field requested in the Graph call made in
        // onSuccess.
        loginButton.setReadPermissions("public_profile", "email");
        loginButton.registerCallback(callbackManager, this);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Tints the indeterminate spinner white.
        progressBar.getIndeterminateDrawable().setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);

        final TextView termsText = (TextView) findViewById(R.id.terms);
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the server's terms page, built from the configured server URL, in whatever
                // app handles ACTION_VIEW.
                String url = ServerRequest.buildUrl(v.getContext(), "/terms");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        final Button signup = (Button) this.findViewById(R.id.signup);
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), SignupAct.class);
                startActivityForResult(myIntent, SIGNUP_REQUEST);
            }
        });

        final Button loginWithEmail = (Button) this.findViewById(R.id.loginEmail);
        loginWithEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), LoginWithEmailAct.class);
                startActivityForResult(myIntent, LOGIN_WITH_EMAIL_REQUEST);
            }
        });

        TextView version = (TextView) this.findViewById(R.id.versionName);
        version.setText("v" + App.Companion.getVersionName());

        View googleLoginBtn = findViewById(R.id.google_sign_in_button);
        googleLoginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mGoogleApiClient is built at the end of onCreate, before any click can arrive.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, SIGN_IN_WITH_GOOGLE_REQUEST);
            }
        });

        GoogleSignInOptions signInOption = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle and sends unresolved connection errors to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOption)
                .build();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Hiding the buttons while the spinner shows keeps a second login from being started while the
     * first is still running.
     */
    private void showProgress(boolean show) {
        if (show) {
            findViewById(R.id.loginButtons).setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.loginButtons).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        showProgress(true);
        Log.i(App.Companion.getLOG_I(), "FB login successful");
        // Kept so onCompleted can pass it to the worker, which sends it to the server as
        // user_access_token.
        fbAccessToken = loginResult.getAccessToken().getToken();
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), this);
        Bundle parameters = new Bundle();
        // The worker reads email, name, first_name, last_name and picture.data.url from the
        // answer, and a missing field makes it fail. The picture is requested at 480x480.
        parameters.putString("fields", "id,name,first_name,last_name,age_range,gender,picture.width(480).height(480),email");
        request.setParameters(parameters);
        // The answer arrives in onCompleted, since this activity is the request's callback.
        request.executeAsync();
    }


    @Override
    public void onCancel() {
        Log.i(App.Companion.getLOG_I(), "FB login cancel");
    }

    @Override
    public void onError(FacebookException error) {
        showProgress(false);
        Log.d(App.Companion.getLOG_I(), "FB login failed ");
        // A dialog appears only when the error carries a message; otherwise the buttons come back
        // without one.
        if (error.getMessage() != null) {
            String message = error.getMessage();
            Log.d(App.Companion.getLOG_I(), message);
            showDialog(this, "Failed to login to Facebook");
        }
    }

    @Override
    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
        // On a Graph error the buttons are restored and the flow stops here; the dialog appears
        // only when a message is present.
        if (response.getError() != null) {
            showProgress(false);
            if (response.getError().getErrorMessage() != null) {
                showDialog(this, "Facebook request failed", response.getError().getErrorMessage());
            }
            return;
        }
        Log.i(App.Companion.getLOG_I(), "graph query result: " + jsonObject.toString());
        LoginWithFBWorker constructAppWorker = new LoginWithFBWorker(this, jsonObject, this);
        constructAppWorker.setFbAccessToken(fbAccessToken);
        constructAppWorker.execute();
    }

    public void onPreConstruct() {
    }

    /**
     * success is the worker's return value, true only when the server reported status "ok".
     * statusMessage is the worker's exception text, or null when no exception was thrown.
     */
    public void onPostConstruct(boolean success, String statusMessage) {
        if (success) {
            // Reloads the profile from preferences. The token stored comes from the Facebook SDK's
            // current token, not from the fbAccessToken field.
            UserProfile profile = UserProfile.initFromPrefs(this);
            profile.setFbAccessToken(AccessToken.getCurrentAccessToken().getToken());

            if (UserProfile.getInstance().getPassword() == null) {
                UserProfile.getInstance().setPassword("firsttimepassword");
            }
            Log.i(App.Companion.getLOG_I(), "login User ID: " + UserProfile.getInstance().getId() + " done logging. ");
            routeDefaultActivity();
        } else {
            Log.i(App.Companion.getLOG_I(), "Failed to connect to server. Please try login again.");
            // Logging out of Facebook means the next attempt goes through the Facebook login again
            // instead of reusing this session.
            LoginManager.getInstance().logOut();
            showProgress(false);
            if (statusMessage == null) {
                showDialog(this, "Failed to login to server. Please try again.");
            } else {
                showDialog(this, "Failed to login to server", statusMessage);
            }
        }
    }

    private void showDialog(Context context, String message) {
        showDialog(context, null, message);
    }

    /**
     * The title defaults to "Something went wrong" and is replaced only when a non-null title is
     * given; the two-argument overload passes null.
     */
    private void showDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setTitle("Something went wrong")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        if (title != null) {
            builder.setTitle(title);
        }

        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code so the Facebook SDK can pick out its own result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // The child screens signal a finished login with RESULT_OK; any other result leaves this
        // screen open.
        if (requestCode == SIGNUP_REQUEST && resultCode == RESULT_OK) {
            Log.i(App.Companion.getLOG_I(), "login User ID: " + UserProfile.getInstance().getId() + " done logging. ");
            routeDefaultActivity();
        }
        if (requestCode == LOGIN_WITH_EMAIL_REQUEST && resultCode == RESULT_OK) {
            Log.i(App.Companion.getLOG_I(), "login User ID: " + UserProfile.getInstance().getId() + " done logging. ");
            routeDefaultActivity();
        }

        // Handled whatever the resultCode is, since the sign-in result itself carries success or
        // failure.
        if (requestCode == SIGN_IN_WITH_GOOGLE_REQUEST) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                LoginWithGoogleWorker postLoginGoogleWorker = new LoginWithGoogleWorker(this);
                Bundle params = new Bundle();
                params.putString("email", result.getSignInAccount().getEmail());
                params.putString("name", result.getSignInAccount().getDisplayName());
                params.putString("first_name", result.getSignInAccount().getGivenName());
                params.putString("last_name", result.getSignInAccount().getFamilyName());
                // When the account has no photo URL an empty string is sent, so the parameter is
                // always present.
                if (result.getSignInAccount().getPhotoUrl() != null) {
                    params.putString("profileImage", result.getSignInAccount().getPhotoUrl().toString());
                } else {
                    params.putString("profileImage", "");
                }

                // The outcome comes back through onPostTask, tagged with
                // LOGIN_WITH_GOOGLE_REQUEST.
                postLoginGoogleWorker.execute(AppAsyncTask.Param.newInstance(LOGIN_WITH_GOOGLE_REQUEST, params, this));
            } else {
                Log.wtf(App.Companion.getLOG_I(), "Google error message:" + result.getStatus().getStatusMessage());
                Log.wtf(App.Companion.getLOG_I(), "Google error code:" + result.getStatus().getStatusCode());
                Util.showDialog(this, "Error logging in", "Please try again");
            }
        }
    }


    @Override
    public void onPostTask(int requestCode, boolean success, Bundle result) {
        if (requestCode == LOGIN_WITH_GOOGLE_REQUEST) {
            if (!success) {
                if (result.getString("reason") != null) {
                    Util.showDialog(this, "Something went wrong", result.getString("reason"));
                } else {
                    Util.showDialog(this, "Something went wrong", "Please try again");
                }
            } else {
                routeDefaultActivity();
            }
        }
    }

    /**
     * Finishing after each start keeps Back from returning to the login screen.
     */
    private void routeDefaultActivity() {
        Intent i;
        // The null check has to come before the switch, since switching on a null String throws a
        // NullPointerException.
        if (getIntent().getStringExtra(ROUTE_ACTIVITY) == null) {
            i = new Intent(this, AppMainAct.class);
            startActivity(i);
            finish();
            return;
        }

        switch (getIntent().getStringExtra(ROUTE_ACTIVITY)) {
            // Route "journal" opens ViewJournalAct and forwards the diary parcelable and the
            // INVITE_FOLLOW flag, which defaults to false. Route "traveller" opens TravellerAct
            // and forwards the "user" parcelable and the FOLLOW_USER flag in the same way.
            case ROUTE_JOURNAL:
                i = new Intent(this, ViewJournalAct.class);
                i.putExtra(App.Companion.getDIARY(), (DiaryJson) getIntent().getParcelableExtra(App.Companion.getDIARY()));
                i.putExtra(ViewJournalAct.INVITE_FOLLOW, getIntent().getBooleanExtra(ViewJournalAct.INVITE_FOLLOW, false));
                break;
            case ROUTE_TRAVELLER:
                i = new Intent(this, TravellerAct.class);
                i.putExtra("user", (DiaryJson.User) getIntent().getParcelableExtra("user"));
                i.putExtra(TravellerAct.FOLLOW_USER, getIntent().getBooleanExtra(TravellerAct.FOLLOW_USER, false));
                break;
            default:
                i = new Intent(this, AppMainAct.class);
        }

        startActivity(i);
        finish();
    }

}
