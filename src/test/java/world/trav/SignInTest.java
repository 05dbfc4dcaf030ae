/*
 * Runs the login screen through email sign-up and log-in, a refused password, a taken email, and
 * Facebook and Google answers, checking the next screen, the stored profile and the server's user
 * record. Third-party sign-in is not performed: the Facebook token and account JSON are placed in
 * the view model by reflection, and Google's answer is handed back as an activity result. Each tap
 * is followed by idle() so posted work runs before the next check, and next() waits for the screen
 * the login starts.
 */
package world.trav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import cc.jalralix.trav.R;
import cc.jalralix.trav.login.SignupWorker;
import cc.jalralix.trav.profile.UserProfile;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import world.trav.activity.main.view.AppMainAct;
import world.trav.activity.preLogin.PreLoginAct;
import world.trav.activity.preLogin.view.CoverGalleryFragment;
import world.trav.activity.preLogin.viewModel.PreloginViewModel;

/** Sign up and log in from the login screen (email, Facebook and Google answers). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        // Every test starts from a booted app and server.
        AppRun.boot();
    }

    @After
    public void tearDown() {
        AccessToken.setCurrentAccessToken(null); // the Facebook SDK keeps it in a static
    }

    @Test
    public void emailSignUpThenLogInLandsOnMainScreen() throws Exception {
        Activity login = AppRun.launch();
        click(login, R.id.signUp);
        // The email login button being absent shows the sign-up form replaced the login choices.
        assertNull(login.findViewById(R.id.login_with_email)); // the sign-up screen shows alone
        click(login, R.id.term);
        // The terms link opens the terms page on the local server.
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/terms", shadowOf(login).getNextStartedActivity().getDataString());
        pickPhoto(login); // the profile photo, from the device's pictures
        type(login, R.id.emailText, "ann@example.com");
        // Moving focus away from the email field starts its availability check, which shows the
        // status icon.
        login.findViewById(R.id.nameText).requestFocus(); // leaving the email field checks it
        AppRun.waitFor("email check", () -> login.findViewById(R.id.emailStatus).isShown());
        assertEquals(R.drawable.ic_done_black_24dp, imageRes(login, R.id.emailStatus));
        type(login, R.id.nameText, "Ann Lee");
        type(login, R.id.passwordText, "secret1");
        type(login, R.id.retypedPasswordText, "secret1");
        ((RadioButton) login.findViewById(R.id.radFemale)).setChecked(true);
        click(login, R.id.signUpButton);
        Activity main = next(login);
        assertEquals(AppMainAct.class, main.getClass());
        String id = UserProfile.getInstance().getId();
        JSONObject user = new JSONObject(get("api/user/" + id));
        assertEquals("Ann Lee", user.getString("name"));
        // The profile photo picked from the device was uploaded, since its address answers 200.
        assertEquals(200, ((HttpURLConnection) new URL(user.getString("picture")).openConnection()).getResponseCode());
        // Crashlytics is given the new user's id and email.
        assertEquals(id, Crashlytics.getUserIdentifier());
        assertEquals("ann@example.com", Crashlytics.getUserEmail());
        assertPasswordNotKept("secret1");

        // The same account on a device with nothing stored: log in with email
        UserProfile.getInstance().delete();
        Activity again = AppRun.launch();
        assertEquals(PreLoginAct.class, again.getClass());
        logInWithEmail(again, "ann@example.com", "secret1");
        assertEquals(AppMainAct.class, next(again).getClass());
        assertEquals(id, UserProfile.getInstance().getId());
        assertEquals("email", UserProfile.getInstance().getLoginMethod());
        assertPasswordNotKept("secret1");
        // With the profile stored again, a launch goes straight to the main screen.
        assertEquals(AppMainAct.class, AppRun.launch().getClass());
    }

    @Test
    public void wrongOrShortPasswordShowsMessageAndStays() throws Exception {
        AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        UserProfile.getInstance().delete();
        Activity login = AppRun.launch();
        logInWithEmail(login, "ann@example.com", "abc");
        // "abc" is too short, so the form refuses it locally with a field error.
        assertEquals("6-10 alphanumeric characters", ((EditText) login.findViewById(R.id.passwordValue)).getError().toString());

        // Seven letters pass the length rule, so this one is checked by the server and refused
        // there.
        type(login, R.id.passwordValue, "wrong12");
        click(login, R.id.btnSIgnIn);
        TextView message = login.findViewById(R.id.loginMessage);
        AppRun.waitFor("login answer", () -> message.getText().length() > 0);
        assertEquals(login.getString(R.string.email_or_password_does_not_match), message.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The loading dialog must be gone once the answer has come back.
        assertTrue(((FragmentActivity) login).getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof cc.jalralix.trav.util.LoadingDialog));
        assertNull(UserProfile.getInstance().getId());
    }

    @Test
    public void takenEmailIsRefused() throws Exception {
        AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        UserProfile.getInstance().delete();
        Activity login = AppRun.launch();
        click(login, R.id.signUp);
        type(login, R.id.emailText, "ann@example.com");
        login.findViewById(R.id.nameText).requestFocus();
        AppRun.waitFor("email check", () -> login.findViewById(R.id.emailStatus).isShown());
        // The check shows a cross because the email already belongs to an account.
        assertEquals(R.drawable.ic_close_black_24dp, imageRes(login, R.id.emailStatus));
        type(login, R.id.nameText, "Other");
        type(login, R.id.passwordText, "secret2");
        type(login, R.id.retypedPasswordText, "secret2");
        ((RadioButton) login.findViewById(R.id.radMale)).setChecked(true);
        click(login, R.id.signUpButton);
        AppRun.idle();
        // Focus goes back to the email field, and no screen or profile follows.
        assertTrue(login.findViewById(R.id.emailText).hasFocus());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(UserProfile.getInstance().getId());

        // taken after its check passed: the server refuses it, and the message shows once, not again
        // when the form is opened anew
        type(login, R.id.emailText, "dan@example.com");
        login.findViewById(R.id.nameText).requestFocus();
        AppRun.waitFor("email check", () -> login.findViewById(R.id.emailStatus).isShown()
                && imageRes(login, R.id.emailStatus) == R.drawable.ic_done_black_24dp);
        // The email is taken after its check passed, and the new account's profile is dropped so
        // the form is still signed out.
        AppRun.signUp("Dan", "dan@example.com", "secret3");
        UserProfile.getInstance().delete();
        click(login, R.id.signUpButton);
        AppRun.waitFor("the refusal", () -> refusals(login) == 1);
        login.onBackPressed();
        AppRun.idle();
        click(login, R.id.signUp);
        // ShadowDialog keeps every dialog shown so far, so a count still at 1 means reopening the
        // form showed no new refusal.
        assertEquals(1, refusals(login));
    }

    /**
     * Counts the dialogs shown so far whose message is the registration refusal text.
     */
    private static long refusals(Activity a) {
        String refusal = a.getString(R.string.unable_to_complete_registration_try_again);
        return ShadowDialog.getShownDialogs().stream().filter(d -> {
            TextView message = d.findViewById(android.R.id.message);
            return message != null && refusal.contentEquals(message.getText());
        }).count();
    }

    @Test
    public void facebookAnswerCreatesTheAccount() throws Exception {
        Activity login = AppRun.launch();
        // What Facebook Login and its Graph "me" request give the app
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "10001", null, null, null, null, null, null);
        AccessToken.setCurrentAccessToken(token);
        JSONObject me = new JSONObject("{\"id\":\"10001\",\"name\":\"Bo Chan\",\"first_name\":\"Bo\",\"last_name\":\"Chan\","
                + "\"email\":\"bo@example.com\",\"picture\":{\"data\":{\"url\":\"http://127.0.0.1:" + AppRun.PORT + "/storage/bo.jpg\"}}}");
        PreloginViewModel vm = ViewModelProviders.of((FragmentActivity) login).get(PreloginViewModel.class);
        vm.setFBAccountToken(token);
        // Setting the account JSON and then posting true stands for the answer of Facebook's "me"
        // request, which drives the view model on to sign-up.
        field(vm, "accountJson").set(vm, me);
        ((MutableLiveData<Boolean>) field(vm, "fbAccountStatusHolder").get(vm)).postValue(true);
        Activity main = next(login);
        assertEquals(AppMainAct.class, main.getClass());
        String id = UserProfile.getInstance().getId();
        assertTrue(get("api/user/" + id).contains("\"name\":\"Bo Chan\""));
        // The Facebook token is kept in the profile.
        assertEquals("fb-token", UserProfile.getInstance().getFBAccessToken());
        assertEquals(AppMainAct.class, AppRun.launch().getClass());
    }

    @Test
    public void googleAnswerCreatesTheAccount() throws Exception {
        Activity login = AppRun.launch();
        // An account without a family name: the worker refuses it, and the app says so
        googleAnswer(login, "{\"id\":\"g1\",\"email\":\"cy@example.com\",\"displayName\":\"Cy\",\"givenName\":\"Cy\"");
        // After a refusal the login buttons come back and a dialog says to try again.
        AppRun.waitFor("login buttons back", () -> login.findViewById(R.id.buttonGroup).isShown());
        assertEquals("Please try again.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // With a family name the same account is accepted and signed up under its display name.
        googleAnswer(login, "{\"id\":\"g1\",\"email\":\"cy@example.com\",\"displayName\":\"Cy Dee\",\"givenName\":\"Cy\",\"familyName\":\"Dee\"");
        Activity main = next(login);
        assertEquals(AppMainAct.class, main.getClass());
        String id = UserProfile.getInstance().getId();
        assertTrue(get("api/user/" + id).contains("\"name\":\"Cy Dee\""));
        assertEquals("google", UserProfile.getInstance().getLoginMethod());
    }

    /** Taps the Google button and hands back what Google's sign-in screen answers. */
    private static void googleAnswer(Activity login, String account) throws Exception {
        click(login, R.id.google_sign_in_button);
        // The sign-in intent is what the result below answers.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // The started activity is also taken off the plain queue, so next() does not return it as
        // the screen after login.
        shadowOf(login).getNextStartedActivity(); // Google's own sign-in screen
        GoogleSignInAccount a = GoogleSignInAccount.zaa(account + ",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]}");
        Intent answer = new Intent().putExtra("googleSignInAccount", a).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // The answer carries the account and a success status under the keys the sign-in result is
        // read from.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, answer);
    }

    private static void pickPhoto(Activity login) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The gallery reads the device's pictures only with this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = new File(app.getCacheDir(), "me.jpg");
        AppRun.jpeg(photo, 600, 400);
        // The photo is listed with its modification time in seconds.
        AppRun.Photos.add(photo, photo.lastModified() / 1000);
        // The content provider is set up under the media store authority, so the gallery's queries
        // reach the listed photo.
        Robolectric.setupContentProvider(AppRun.Photos.class, MediaStore.AUTHORITY);
        click(login, R.id.profileImage);
        Fragment gallery = ((FragmentActivity) login).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CoverGalleryFragment).findFirst().get();
        // The gallery loads its images after it is shown, so the first one is waited for.
        AppRun.waitFor("gallery", () -> gallery.getView().findViewById(R.id.img_queue) != null);
        gallery.getView().findViewById(R.id.img_queue).performClick();
        gallery.getView().findViewById(R.id.btnDone).performClick();
        AppRun.idle();
    }

    private static void logInWithEmail(Activity login, String email, String password) {
        // The email form fields appear only after this button is tapped.
        click(login, R.id.login_with_email);
        type(login, R.id.emailValue, email);
        type(login, R.id.passwordValue, password);
        click(login, R.id.btnSIgnIn);
    }

    /** The activity that `from` starts once its background work is done, started. */
    private static Activity next(Activity from) {
        // Waits without taking the intent off the queue, then follow() starts that activity.
        AppRun.waitFor("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return AppRun.follow(from);
    }

    /** The profile keeps a password mark that is neither the password nor its md5. */
    private static void assertPasswordNotKept(String password) throws Exception {
        String kept = UserProfile.getInstance().getPassword();
        // The kept value must exist and contain neither the plain password nor its md5.
        assertTrue(kept != null && !kept.contains(password) && !kept.contains(SignupWorker.md5(password)));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted before the caller checks the result.
        AppRun.idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static int imageRes(Activity a, int id) {
        // The resource id the shown drawable was created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Field field(Object o, String name) throws Exception {
        // Reads a private field of the object's own class; inherited fields are not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static String get(String path) throws Exception {
        // Reads the whole body as one token; an empty body makes next() throw.
        try (InputStream in = new URL("http://127.0.0.1:" + AppRun.PORT + "/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
