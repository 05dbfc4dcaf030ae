/*
 * Robolectric tests that drive the app's screens against the local ReplacementServer. setUp boots
 * the app's providers and server, grants storage permissions and signs up a new account, so each
 * test starts logged in with a known user id. The tests start from the launcher through
 * AppRun.launch, open the menu by tapping the profile image and tap list rows by their text. They
 * check results on the server through get(), on disk, and in JobScheduler. Background work posts
 * its results to the main looper, so checks wait by running that looper through AppRun.waitFor.
 */
package world.trav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import cc.jalralix.trav.R;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.notification.NotificationFile;
import cc.jalralix.trav.profile.ProfileFile;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.services.UploadDiaryService;
import cc.jalralix.trav.settings.AppSettings;
import cc.jalralix.trav.settings.SettingsAct;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ReplacementServer;
import world.trav.activity.compose.v2.view.ComposeJournalFragment;
import world.trav.activity.feedback.FeedbackBottomSheet;
import world.trav.activity.main.view.AppMainAct;
import world.trav.activity.preLogin.PreLoginAct;
import world.trav.activity.profile.view.ProfileGallery;
import world.trav.repo.journal.JournalWriter;

/** The app menu (profile, logout), settings and feedback, from a logged-in start. */
@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {
    private ReplacementServer server;
    private Application app;
    /**
     * The signed-up user's id; it builds the api/user/<id> paths and is compared with the
     * feedback's user_id.
     */
    private String id;

    @Before
    public void setUp() throws Exception {
        server = AppRun.boot();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Sign-up stores the profile, which is why launch() lands on AppMainAct rather than
        // PreLoginAct.
        id = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
    }

    @Test
    public void logoutOfEmailUserLandsOnLoginScreenAndStaysThere() throws Exception {
        // A profile photo and a notification file are created first so that logout can be seen
        // deleting both.
        File photo = ProfileFile.getNewProfileImage(app);
        AppRun.jpeg(photo, 600, 400);
        UserProfile.getInstance().setLocalProfileImage(photo.getPath());
        File notification = new File(NotificationFile.getNotificationFolder(app), "1");
        notification.getParentFile().mkdirs();
        assertTrue(notification.createNewFile());

        Activity main = AppRun.launch();
        assertEquals(AppMainAct.class, main.getClass());
        openMenu(main);
        clickRow(main, main.getString(R.string.faq));
        // The FAQ row starts an activity whose data URL points at the local server on AppRun.PORT.
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/faq", shadowOf(main).getNextStartedActivity().getDataString());
        RecyclerView menu = main.findViewById(R.id.menuRecyclerView);
        // The version row is the last item; scrolling to it gets it laid out and shown, which
        // shownText requires.
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        AppRun.idle();
        assertTrue(shownText(main, main.getString(R.string.version, App.Companion.getVersionName())) != null);
        clickRow(main, main.getString(R.string.log_out2));
        // Logout finishes the main screen and starts PreLoginAct, which follow() then starts.
        assertTrue(main.isFinishing());
        assertEquals(PreLoginAct.class, AppRun.follow(main).getClass());
        assertNull(UserProfile.getInstance().getId());
        assertFalse(photo.exists());
        assertFalse(notification.exists());
        // A fresh launch landing on PreLoginAct shows the logged-out state was stored, not only
        // held in memory.
        assertEquals(PreLoginAct.class, AppRun.launch().getClass());
    }

    @Test
    public void renameAndNewPhotoReachServerAndShowAfterReopening() throws Exception {
        File picked = new File(app.getCacheDir(), "beach.jpg");
        AppRun.jpeg(picked, 600, 400);
        // lastModified is in milliseconds, so dividing by 1000 gives the seconds that Photos keeps
        // as DATE_ADDED.
        AppRun.Photos.add(picked, picked.lastModified() / 1000);
        // Registers Photos under MediaStore's authority, so the gallery's image query returns the
        // picked file.
        Robolectric.setupContentProvider(AppRun.Photos.class, MediaStore.AUTHORITY);

        Activity main = AppRun.launch();
        openMenu(main);
        clickRow(main, main.getString(R.string.user_profile));
        EditText name = main.findViewById(R.id.profileName);
        assertEquals("Ann Lee", name.getText().toString());

        main.findViewById(R.id.camera).performClick();
        AppRun.idle();
        ProfileGallery gallery = find((FragmentActivity) main, ProfileGallery.class);
        // The gallery fills img_queue after a background load, so the test polls before tapping
        // it.
        AppRun.waitFor("gallery", () -> gallery.getView().findViewById(R.id.img_queue) != null);
        gallery.getView().findViewById(R.id.img_queue).performClick();
        gallery.getView().findViewById(R.id.btnDone).performClick();
        // The user record on the server holds a /storage/ path once the upload has gone through.
        AppRun.waitFor("photo on server", () -> get("api/user/" + id).contains("/storage/"));
        String picture = new org.json.JSONObject(get("api/user/" + id)).getString("picture");
        // A 200 when fetching the stored picture URL shows the server serves the uploaded file.
        assertEquals(200, ((java.net.HttpURLConnection) new URL(picture).openConnection()).getResponseCode());

        name.setText("Ann Smith");
        main.onBackPressed(); // leaving the profile saves the name
        // Leaving the profile sends the name in the background, so the test polls the server.
        AppRun.waitFor("name on server", () -> get("api/user/" + id).contains("\"name\":\"Ann Smith\""));

        Activity again = AppRun.launch();
        openMenu(again);
        clickRow(again, again.getString(R.string.user_profile));
        assertEquals("Ann Smith", ((EditText) again.findViewById(R.id.profileName)).getText().toString());
        // With the default image gone, the reopened profile shows the saved photo from the local
        // file checked next.
        assertEquals(View.GONE, again.findViewById(R.id.defaultImage).getVisibility());
        assertTrue(new File(UserProfile.getInstance().getLocalProfileImage()).isFile());
    }

    /** The older profile screen (ProfileAct) sends a renamed name whole, spaces and accents included. */
    @Test
    public void olderProfileScreenSendsATwoWordName() {
        Activity profile = Robolectric.buildActivity(cc.jalralix.trav.profile.ProfileAct.class).setup().get();
        // Both conditions are needed: the list must have rows, and the edit view must exist to be
        // clicked.
        AppRun.waitFor("the name row", () -> !AppRun.listTexts(profile, R.id.profile_container).isEmpty()
                && profile.findViewById(R.id.editNameView) != null);
        profile.findViewById(R.id.editNameView).performClick();
        AppRun.idle();
        // The latest dialog is the edit dialog that the click just opened.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.profile_name)).setText("Inês Sousa");
        dialog.findViewById(R.id.fab_done).performClick();
        // get() reads the response as UTF-8, so the accented name matches only if it was sent and
        // stored intact.
        AppRun.waitFor("name on server", () -> get("api/user/" + id).contains("\"name\":\"Inês Sousa\""));
    }

    @Test
    public void settingsSwitchSchedulesAndCancelsAutoUpload() {
        Activity main = AppRun.launch();
        openMenu(main);
        clickRow(main, main.getString(R.string.settings));
        Activity settings = AppRun.follow(main);
        assertEquals(SettingsAct.class, settings.getClass());
        Switch auto = settings.findViewById(R.id.auto_upload_switch);
        // Auto upload starts off for a new account, so one click turns it on.
        assertFalse(auto.isChecked());
        auto.performClick();
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Turning it on schedules exactly one job, run by UploadDiaryService.
        assertEquals(1, jobs.size());
        assertEquals(UploadDiaryService.class.getName(), jobs.get(0).getService().getClassName());
        // A new SettingsAct reads the stored setting, so a checked switch shows the choice was
        // persisted.
        Activity reopened = Robolectric.buildActivity(SettingsAct.class).setup().get();
        assertTrue(((Switch) reopened.findViewById(R.id.auto_upload_switch)).isChecked());

        ((Switch) reopened.findViewById(R.id.auto_upload_switch)).performClick();
        // The second click cancels the job and clears the stored flag.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertFalse(AppSettings.getInstance(app).getAutoUpload());
    }

    @Test
    public void feedbackWithFourStarsAndCommentReachesServer() throws Exception {
        // The journal is written locally before launch, so it appears in the journal list that the
        // loop below opens.
        Diary journal = Diary.createJournal("Lisbon");
        journal.setDescription("Three days");
        journal.setCreationDate(new cc.jalralix.trav.page.Date());
        journal.setStatus("public");
        journal.setUserId(id);
        File cover = new File(app.getCacheDir(), "cover.jpg");
        AppRun.jpeg(cover, 600, 400);
        journal.setCoverUri(Uri.fromFile(cover));
        JournalWriter.INSTANCE.write(app, journal, new JournalWriter.Callback() {
            public void onSuccess() { }
            // Throwing here makes a failed write fail the test.
            public void onError(String error) { throw new AssertionError(error); }
        });

        Activity main = AppRun.launch();
        FeedbackBottomSheet sheet = null;
        // Leaving a journal with nothing to publish: after a few times the app asks for feedback
        for (int visit = 0; visit < 5 && sheet == null; visit++) {
            AppRun.waitFor("my journals", () -> shownText(main, "Lisbon") != null);
            clickRow(main, "Lisbon");
            AppRun.waitFor("journal opened", () -> find((FragmentActivity) main, ComposeJournalFragment.class) != null);
            main.onBackPressed();
            AppRun.idle();
            // Finding the sheet ends the loop; five visits without it fail the assertion that
            // follows.
            sheet = find((FragmentActivity) main, FeedbackBottomSheet.class);
        }
        assertTrue("no feedback sheet", sheet != null);
        // The rating bar's root view is the root of the sheet's window, where the comment field
        // and submit button are found.
        View v = sheet.getDialog().findViewById(R.id.ratingBar).getRootView();
        ((RatingBar) v.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) v.findViewById(R.id.comment)).setText("Nice app");
        v.findViewById(R.id.submitButton).performClick();
        AppRun.waitFor("feedback on server", () -> server.feedbackJson().contains("Nice app"));
        String feedback = server.feedbackJson();
        // The rating arrives as the string "4.0", a float turned to text, along with the signed-up
        // user's id.
        assertTrue(feedback, feedback.contains("\"rating\":\"4.0\"") && feedback.contains("\"user_id\":\"" + id + "\""));
        // Submitting feedback clears the flag that shows the sheet.
        assertFalse(UserProfile.getInstance().getShowFeedbackFlag());
    }

    /** Taps the profile row of my journals, which opens the app menu. */
    private static void openMenu(Activity main) {
        // The profile row is tapped only once it is shown, since the list fills after launch.
        AppRun.waitFor("profile row", () -> main.findViewById(R.id.profileImage) != null && main.findViewById(R.id.profileImage).isShown());
        main.findViewById(R.id.profileImage).performClick();
        AppRun.idle();
    }

    /** Taps the list row that shows the text. */
    private static void clickRow(Activity a, String text) {
        AppRun.waitFor("row " + text, () -> shownText(a, text) != null);
        View v = shownText(a, text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.performClick();
        AppRun.idle();
    }

    private static TextView shownText(Activity a, String text) {
        return AppRun.shownText(a.getWindow().getDecorView(), text);
    }

    /**
     * Searches the activity's fragments and, through the helper below, their child fragments,
     * returning the first of the type.
     */
    private static <T extends Fragment> T find(FragmentActivity a, Class<T> type) {
        return find(a.getSupportFragmentManager().getFragments(), type);
    }

    /**
     * Depth-first: each fragment is tested before its children, and only added fragments are
     * searched into.
     */
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static String get(String path) {
        try (InputStream in = new URL("http://127.0.0.1:" + AppRun.PORT + "/" + path).openStream()) {
            // The "\A" delimiter makes next() return the whole body as one token; an empty body
            // throws there.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            // Any failure, such as no connection, an HTTP error status or an empty body, becomes
            // an AssertionError; inside a waitFor condition this ends the wait at once rather than
            // retrying.
            throw new AssertionError(e);
        }
    }
}
