/*
 * Registration screen that collects email, name, password, gender and an optional profile photo,
 * checks them locally and against the server, then runs SignupWorker and closes with RESULT_OK on
 * success. Email availability is checked asynchronously whenever the email field loses focus or a
 * submit finds the address changed. validateEmail records the address in checkedEmail and clears
 * validEmail, and onComplete sets validEmail from the server reply. A submit therefore only
 * proceeds when the current text equals the last checked address and that check passed. The photo
 * path comes back from GalleryAct through onActivityResult and is handed to the worker unchanged.
 */
package cc.jalralix.trav.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.gallery.GalleryAct;
import cc.jalralix.trav.util.LoadingDialog;
import cc.jalralix.trav.util.Util;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import world.trav.App;
import world.trav.activity.compose.view.ComposeJournalAct;
import world.trav.util.Log;

public class SignupAct extends AppCompatActivity implements View.OnClickListener, ServerRequest.Callback, AppAsyncTask.Callback {

    /**
     * Request codes route the three asynchronous results: the gallery pick to onActivityResult,
     * the email check to onComplete and the signup worker to onPostTask.
     */
    private static final int PROFILE_IMAGE_REQUEST = 1;
    private static final int EMAIL_VERIFICATION_REQUEST = 2;
    private static final int SIGNUP_REQUEST = 3;

    private EditText emailText;
    private ImageView emailStatus;
    private EditText nameText;
    private EditText passwordText;
    private EditText retypedPasswordText;
    private RadioButton radMale;
    private RadioButton radFemale;
    private ImageView profileImage;
    /**
     * Stays null until a photo is picked; SignupWorker treats null as signing up without an image.
     */
    private String profileImagePath;
    private LoadingDialog loadingDialog;
    private ProgressBar loadingSpinner;

    /**
     * True only after the server answered "ok" for checkedEmail; every new validation resets it,
     * so a submit made while a check is pending is refused.
     */
    private boolean validEmail = false;
    private String checkedEmail;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        profileImage = (CircleImageView)findViewById(R.id.profileImage);
        // Alpha 100 dims the placeholder until a chosen photo is shown, where it is restored to
        // 255.
        profileImage.setImageAlpha(100);
        profileImage.setOnClickListener(this);

        emailText = (EditText)findViewById(R.id.emailText);
        emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is the new focus state, so false means the field was just left.
                if(!b){ // item has lost focus
                    String email = ((EditText)view).getText().toString();
                    validateEmail(email);
                }
            }
        });

        loadingSpinner = (ProgressBar)findViewById(R.id.loadingSpinner);
        emailStatus = (ImageView)findViewById(R.id.emailStatus);

        nameText = (EditText)findViewById(R.id.nameText);
        passwordText = (EditText)findViewById(R.id.passwordText);
        retypedPasswordText = (EditText)findViewById(R.id.retypedPasswordText);
        radMale = (RadioButton)findViewById(R.id.radMale);
        radFemale = (RadioButton)findViewById(R.id.radFemale);

        findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms page is built from the server base URL and opened in an external
                // viewer through ACTION_VIEW.
                String mURL = ServerRequest.buildUrl(view.getContext(), "/terms");
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mURL));
                startActivity(intent);
            }
        });

        FloatingActionButton done = (FloatingActionButton) findViewById(R.id.fab);
        done.setOnClickListener(this);

        // Starting with focus on the email field means leaving it later fires the focus listener
        // and its availability check.
        emailText.requestFocus();
    }

    private void validateEmail(String email){
        Log.i(App.Companion.getLOG_I(),"validate email");

        // show loading symbol in front of email edit text
        showValidationInProgress();
        // Recording the address before the reply arrives lets onClick detect later edits, and
        // clearing validEmail blocks submit until onComplete sets it.
        checkedEmail = email;
        validEmail = false;

        // A malformed or null address never reaches the server; the red cross is shown at once.
        if(!isValidEmail(email)){ // email is null or its format is invalid
            validEmail = false;
            showValidationResult(false);
            return;
        }

        ServerRequest verifyEmail  = new ServerRequest(this, EMAIL_VERIFICATION_REQUEST, this);
        ServerRequest.Task task = new ServerRequest.Task();
        task.api = "api/verify_new_email/" + Uri.encode(email, "@");
        task.httpMethod = "GET";
        // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        verifyEmail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
    }
    private void showValidationInProgress(){
        loadingSpinner.setVisibility(View.VISIBLE);
        emailStatus.setVisibility(View.INVISIBLE);
    }
    private void showValidationResult(boolean success){
        loadingSpinner.setVisibility(View.INVISIBLE);
        if(success){
            emailStatus.setImageResource(R.drawable.ic_done_black_24dp);
            emailStatus.setColorFilter(Color.GREEN);
        }else{
            emailStatus.setImageResource(R.drawable.ic_close_black_24dp);
            emailStatus.setColorFilter(Color.RED);
        }
        emailStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fab: // signup
                if(!emailText.getText().toString().equals(checkedEmail)){
                    validateEmail(emailText.getText().toString());
                    return;
                }
                if(!validEmail){
                    emailText.requestFocus();
                    return;
                }
                if(nameText.getText().toString().length() == 0){
                    nameText.requestFocus();
                    return;
                }
                // Length must be 6 to 10 characters inclusive; 5 or 11 characters only moves
                // focus, with no error message.
                if(passwordText.getText().toString().length() < 6 ||
                        passwordText.getText().toString().length() > 10
                ){
                    passwordText.requestFocus();
                    return;
                }
                // The pattern allows an empty string, but the length rule above has already
                // excluded that case.
                if(!isAlphaNumeric(passwordText.getText().toString())){
                    passwordText.requestFocus();
                    passwordText.setError("Only alphanumeric");
                    return;
                }
                if(!passwordText.getText().toString().equals(retypedPasswordText.getText().toString())){
                    retypedPasswordText.requestFocus();
                    retypedPasswordText.setError("password mismatch");
                    return;
                }
                // One gender must be chosen; the worker rejects a missing gender anyway.
                if(!radMale.isChecked() && !radFemale.isChecked()){
                    radMale.requestFocus();
                    return;
                }

                // The dialog is dismissed only on failure in onPostTask; on success the activity
                // finishes instead.
                loadingDialog = new LoadingDialog();
                Bundle args = new Bundle();
                args.putString("loadingMessage","Signing up...");
                loadingDialog.setArguments(args);
                loadingDialog.show(getSupportFragmentManager(),"");

                SignupWorker task = new SignupWorker(this);
                Bundle data = new Bundle();
                // profileImagePath may be null here, which the worker accepts as no photo.
                data.putString(SignupWorker.PROFILE_IMAGE,profileImagePath);
                data.putString(SignupWorker.EMAIL,emailText.getText().toString());
                data.putString(SignupWorker.NAME,nameText.getText().toString());
                data.putString(SignupWorker.PASSWORD,passwordText.getText().toString());
                if(radMale.isChecked()){
                    data.putString(SignupWorker.GENDER,"male");
                }else{
                    data.putString(SignupWorker.GENDER,"female");
                }
                task.execute(AppAsyncTask.Param.newInstance(SIGNUP_REQUEST,data, this));
                break;
            case R.id.profileImage: // open gallery to choose profile photo
                Intent i = new Intent(this, GalleryAct.class);
                // maxItem 1 limits the gallery to one selection.
                i.putExtra("offDate",true);
                i.putExtra("maxItem",1);
                startActivityForResult(i,PROFILE_IMAGE_REQUEST);
                break;
        }
    }

    public boolean isAlphaNumeric(String s){
        return s.matches("^[a-zA-Z0-9]*$");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PROFILE_IMAGE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // Only the first returned path is used.
                    String[] images = ComposeJournalAct.Companion.retrieveSelectedImagePath(data);
                    profileImage.setImageAlpha(255);
                    profileImage.clearColorFilter();
                    // A failed preview load is ignored, and the path is still stored so the photo
                    // is uploaded.
                    try {
                        Glide.with(this)
                                .load(images[0])
                                .centerCrop()
                                .crossFade()
                                .into(profileImage);
                    } catch (Exception e) {
                        // image preview is optional
                    }
                    // Stored after the preview attempt, so it is set even if Glide threw.
                    profileImagePath = images[0];
                }
                break;
        }
    }


    /**
     * validate your email address format.
     * */
    public final boolean isValidEmail(CharSequence email) {
        // Requires a full match of Android's EMAIL_ADDRESS pattern; null is invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Server request complete */
    @Override
    public void onComplete(int requestCode, Boolean isSuccess, Bundle data) {
        switch (requestCode) {
            case EMAIL_VERIFICATION_REQUEST:
                // On a failed request validEmail stays false from validateEmail, so submit remains
                // blocked until another check succeeds.
                if(!isSuccess) {
                    Util.showDialog(this, "Something went wrong", "Failed to check email availability");
                    return;
                }
                // "returnString" holds the raw reply body, parsed by Gson into EmailVerification;
                // any status other than "ok" marks the address as unusable.
                String returnString = data.getString("returnString");
                if (returnString == null) {
                    Log.i(App.Companion.getLOG_I(), "Return data is null");
                    return;
                }
                EmailVerification emailVer = new Gson().fromJson(returnString, EmailVerification.class);
                if (emailVer.status.equals("ok")) {
                    validEmail = true;
                    showValidationResult(true);
                } else {
                    validEmail = false;
                    showValidationResult(false);
                }
                break;
        }
    }

    @Override
    public void onPostTask(int requestCode, boolean taskStatus, Bundle data){
        switch (requestCode){
            case SIGNUP_REQUEST:
                if(!taskStatus){ // sign up fail
                    // REASON is filled by the worker for server, HTTP and exception failures, but
                    // not for its early null checks, hence the generic fallback text.
                    if(data.getString(SignupWorker.REASON) != null) {
                        Util.showDialog(this,"Something went wrong", data.getString(SignupWorker.REASON));
                    }else{
                        Util.showDialog(this,"Something went wrong", "Please try again");
                    }
                    loadingDialog.dismiss();
                    return;
                }
                // The worker has already filled UserProfile, so the caller only needs RESULT_OK to
                // know the user is registered and signed in.
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

}
