/*
 * Drives the app from the journal list to the replacement server and checks what a publish leaves
 * on the server and on disk. The helpers build journals and entries the way the app's own savers
 * do, open a journal in the composer, edit its header and leave it; leaving the composer is what
 * starts a publish. Change files under the journal's change folder are the pending work, and an
 * empty set means everything was sent. The last test switches auto upload on in settings and runs
 * the upload job service by hand to send a new journal and a removal.
 */
package world.trav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.app.CloudMessaging;
import cc.jalralix.trav.app.ImageCacher;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.entry.EntrySaveTask;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.pageList.WebDiary;
import cc.jalralix.trav.services.UploadDiaryService;
import cc.jalralix.trav.settings.SettingsAct;
import cc.jalralix.trav.util.Util;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.ReplacementServer;
import world.trav.repo.journal.JournalWriter;

/** Publishing a journal (JournalPublisher -> AutoUploader) and the background upload job. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    @Test
    public void leavingAChangedJournalPublishesItWholeThenOnlyItsChanges() throws Exception {
        // Each test boots its own server and signs up a fresh user whose id becomes the journal
        // owner.
        AppRun.boot();
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Diary d = journal("Alps", me);
        // Entries 1 and 2 get latitudes 47.5 and 48.5, places "Place 1" and "Place 2", and dates
        // nine and eight days back, which the loop below checks page by page.
        Page[] pages = {entry(d.getId(), 1, "Day one", "a.jpg"), entry(d.getId(), 2, "Day two", "b.jpg")};
        AppCompatActivity a = (AppCompatActivity) AppRun.launch();
        String webId = publish(a, "Alps", "Alps 2019", d);

        // The published journal carries the new name, the description set by journal(), and a
        // cover that is 700 pixels wide where the source photo is 1200.
        JSONObject j = new JSONObject(get("api/diary/" + webId));
        assertEquals("Alps 2019", j.getString("name"));
        assertEquals("Alps trip", j.getString("about"));
        assertEquals(700, jpegWidth(j.getJSONObject("cover").getString("local_source")));
        JSONArray got = j.getJSONArray("pages");
        assertEquals(2, got.length());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < 2; i++) {
            JSONObject p = got.getJSONObject(i);
            // The server keeps dates to the second, so the page date is compared through the same
            // "yyyy-MM-dd HH:mm:ss" format.
            assertEquals(f.format(pages[i].getCreationDate()), p.getJSONObject("created_time").getString("date"));
            assertEquals("Place " + (i + 1), p.getJSONObject("place").getString("name"));
            assertEquals(47.5 + i, p.getJSONObject("place").getJSONObject("location").getDouble("latitude"), 1e-6);
            JSONArray items = p.getJSONArray("items");
            assertEquals(i == 0 ? "Day one" : "Day two", items.getJSONObject(0).getString("text"));
            // Items keep the order entry() added them: the text at index 0 and the photo item at
            // index 1, whose first sub item holds the uploaded image.
            String photo = items.getJSONObject(1).getJSONArray("sub_items").getJSONObject(0).getJSONObject("local_image").getString("source");
            assertEquals(700, jpegWidth(photo)); // resized for upload
        }
        // Once the first publish is done, no change file is left for the journal.
        assertEquals(0, changeFiles(d).size());
        // subscribed once the published journal is read back, which may end after the list is shown
        AppRun.waitFor("diary topic", () -> FirebaseMessaging.getInstance().getSubscribedTopics().contains(CloudMessaging.Topic.getDiaryTopic(webId)));

        // The photos are no longer on the device: a change of the description alone still publishes,
        // since only the change is sent.
        for (String n : new String[]{"a.jpg", "b.jpg"}) photo(n).delete();
        // The journal's image cache goes too, so a second photo upload would find no file at all.
        DiaryFile.deleteDirectories(ImageCacher.getDiaryCacheFolder(a, d.getId()));
        open(a, "Alps 2019");
        edit(a, d, R.id.description, "descriptionTextEditor", "Lakes and peaks");
        a.onBackPressed();
        // The wait needs both the list and an empty change folder, so it ends only after the
        // second publish has sent the description change.
        AppRun.waitFor("second publish", () -> AppRun.visibleTexts(a).contains("My journals") && changeFiles(d).isEmpty());
        j = new JSONObject(get("api/diary/" + webId));
        assertEquals("Lakes and peaks", j.getString("about"));
        assertEquals(2, j.getJSONArray("pages").length());
        // A failed publish shows this toast, so its absence is what separates a sent change from
        // one that was silently kept.
        assertNotEquals(a.getString(R.string.error_publish_journal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publishingWhileTheServerIsDownKeepsTheChanges() throws Exception {
        // The returned server is kept so it can be stopped in the middle of the test.
        ReplacementServer server = AppRun.boot();
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Diary d = journal("Alps", me);
        entry(d.getId(), 1, "Day one", "a.jpg");
        AppCompatActivity a = (AppCompatActivity) AppRun.launch();
        open(a, "Alps");
        edit(a, d, R.id.title, "titleTextEditor", "Alps 2019");
        // The change files are captured before the server goes down and compared after the failed
        // publish.
        List<File> pending = changeFiles(d);
        server.stop();
        try {
            a.onBackPressed();
            AppRun.waitFor("publish error, back on my journals", () -> a.getString(R.string.error_publish_journal).equals(ShadowToast.getTextOfLatestToast())
                    && AppRun.visibleTexts(a).contains("My journals"));
            // collect() sorts each folder's listing, so the same files come back in the same order
            // and the lists compare equal.
            assertEquals(pending, changeFiles(d));
            // With no web diary file, the journal never got a web id from the server.
            assertFalse(DiaryFile.getWebDiaryFile(a, d.getId()).exists());
        } finally {
            // The stopped server is replaced with a newly started one on the same port, stored in
            // AppRun's static field by reflection, so what runs next finds a live server.
            java.lang.reflect.Field f = AppRun.class.getDeclaredField("server");
            f.setAccessible(true);
            f.set(null, ReplacementServer.start(AppRun.PORT, null));
        }
    }

    @Test
    public void withAutoUploadOnTheUploadJobStaysScheduledAndSendsPendingChangesAndRemovals() throws Exception {
        AppRun.boot();
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Activity settings = AppRun.start(new Intent(app, SettingsAct.class));
        settings.findViewById(R.id.auto_upload_switch).performClick();
        // Turning the switch on leaves the upload service as the first pending job.
        assertEquals(UploadDiaryService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());

        // A publish from the composer pauses the job and schedules it again
        Diary alps = journal("Alps", me);
        entry(alps.getId(), 1, "Day one", "a.jpg");
        String alpsId = publish((AppCompatActivity) AppRun.launch(), "Alps", "Alps 2019", alps);
        // After the composer's publish exactly one job is pending, so scheduling it again did not
        // add a second one.
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(UploadDiaryService.class.getName(), jobs.get(0).getService().getClassName());

        // The job sends what is pending: a new journal, and the removal of the published one
        Diary lakes = journal("Lakes", me);
        entry(lakes.getId(), 1, "Day two", "b.jpg");
        // an empty change file beside the entry's is skipped
        new File(changeFiles(lakes).stream().filter(f -> f.getParentFile().getName().startsWith(DiaryFile.PAGE_CHANGE_FOLDER)).findFirst().get().getParentFile(), "empty.json").createNewFile();
        // Removing a published journal leaves a removed-journal marker file for the job to send;
        // any error fails the test through the callback.
        JournalWriter.INSTANCE.remove(app, alps, new JournalWriter.Callback() {
            public void onSuccess() {}
            public void onError(String e) { throw new AssertionError(e); }
        });
        // One run of the job has to send both the new journal and the removal.
        runUploadJob();
        assertEquals("Day two", new JSONObject(get("api/diary/" + webId(lakes))).getJSONArray("pages")
                .getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("text"));
        assertEquals(0, changeFiles(lakes).size());
        // After the removal the server answers an empty list for the removed journal.
        assertEquals("[]", get("api/direct_diary/" + alpsId));
        // The removed-journal marker is deleted once the removal has been sent.
        assertFalse(new File(DiaryFile.getDiaryFolder(app), DiaryFile.buildRemovedDiaryFileName(alps.getId())).exists());
    }

    /**
     * Runs one pass of the upload job outside the scheduler and waits for it to report the job
     * finished.
     */
    private static void runUploadJob() {
        UploadDiaryService job = Robolectric.setupService(UploadDiaryService.class);
        // A true return means the job goes on working in the background, so the wait below is what
        // lets it end.
        assertTrue(job.onStartJob(null));
        AppRun.waitFor("upload job", () -> shadowOf(job).getIsJobFinished());
    }

    // ---- helpers shared with JournalSettingsTest and TravelbookTest

    /** Opens the journal from my journals, renames it in the header and leaves it; returns the web id once published. */
    static String publish(AppCompatActivity a, String name, String newName, Diary d) throws Exception {
        // The rename is the change that makes the journal worth publishing when the composer is
        // left.
        open(a, name);
        edit(a, d, R.id.title, "titleTextEditor", newName);
        a.onBackPressed();
        // The web diary file is written only once the server has answered, so its existence marks
        // a finished publish.
        AppRun.waitFor("published", () -> DiaryFile.getWebDiaryFile(a, d.getId()).exists() && AppRun.visibleTexts(a).contains("My journals"));
        return webId(d);
    }

    /**
     * Reads the journal's web id from the web diary file written at publish; FileReader throws if
     * the journal was never published.
     */
    static String webId(Diary d) throws Exception {
        try (FileReader r = new FileReader(DiaryFile.getWebDiaryFile(RuntimeEnvironment.getApplication(), d.getId()))) {
            return new Gson().fromJson(r, WebDiary.class).diaryId;
        }
    }

    /** Taps the journal's row in my journals and waits for the composer. */
    static void open(AppCompatActivity a, String name) {
        // The row may appear only after the list has loaded, so the tap waits for its text.
        AppRun.waitFor("journal row " + name, () -> AppRun.shownText(a.getWindow().getDecorView(), name) != null);
        AppRun.clickText(a.getWindow().getDecorView(), name);
        // Both the compose list and the journal's name must be shown before the composer counts as
        // open.
        AppRun.waitFor("compose", () -> a.findViewById(R.id.composeList) != null && AppRun.visibleTexts(a).contains(name));
    }

    /** Taps a header text, types into the text editor it opens, taps done and waits for the change file that the journal's writer saves on its own thread. */
    static void edit(AppCompatActivity a, Diary d, int viewId, String tag, String text) {
        // The header view opens a dialog fragment found by its tag, and the text goes into that
        // fragment's editText.
        MyJournalsTest.click(a.findViewById(viewId));
        DialogFragment editor = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) editor.getView().findViewById(R.id.editText)).setText(text);
        editor.getView().findViewById(R.id.btnDone).performClick();
        // Any change file that contains the text ends the wait, so the text must differ from
        // whatever earlier changes already hold.
        AppRun.waitFor("change saved", () -> changeFiles(d).stream().anyMatch(f -> AppRun.text(f).contains(text)));
    }

    /**
     * The id of the last journal made, kept across calls so journal() can wait for a new second.
     */
    private static String lastJournalId;

    /** A journal as NewJournalViewModel creates it. */
    static Diary journal(String name, String me) throws Exception {
        // journal ids are made of the time to the second, so a second journal waits for the next one
        while (Diary.newDiaryId().equals(lastJournalId)) Thread.sleep(50);
        Diary diary = Diary.createJournal(name);
        lastJournalId = diary.getId();
        // The description is the name plus " trip", which the first test reads back as the
        // published "about".
        diary.setDescription(name + " trip");
        diary.setCreationDate(new Date());
        diary.setStatus("public");
        diary.setCoverUri(Util.Uri.getUri(photo("cover.jpg").getPath()));
        diary.setUserId(me);
        // The journal is written with its public status, cover and owner; any write error fails
        // the test through the callback.
        JournalWriter.INSTANCE.write(RuntimeEnvironment.getApplication(), diary, new JournalWriter.Callback() {
            public void onSuccess() {}
            public void onError(String e) { throw new AssertionError(e); }
        });
        return diary;
    }

    /** An entry with a text, a photo, a place and a date, saved as EntryViewModel saves it. */
    static Page entry(String diaryId, int n, String text, String photo) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Page page = Page.newInstance(n);
        // Whole seconds n days before the tenth day back: n = 1 gives nine days ago and n = 2
        // gives eight, so later entries are newer.
        page.setCreationDate(new Date((System.currentTimeMillis() / 1000 - (10 - n) * 86400L) * 1000));
        Location l = new Location();
        l.lat = 46.5 + n;
        l.lng = 8.0;
        l.name = "Place " + n;
        page.setLocation(l);
        page.addItem(text);
        page.addItem(new android.net.Uri[]{Util.Uri.getUri(photo(photo).getPath())});
        page.setDiaryId(diaryId);
        Bundle extra = new Bundle();
        // The save task takes the stored journal and a one-page list in a Bundle under the keys
        // "diary" and "pages".
        extra.putParcelable("diary", AppRun.readJournal(diaryId));
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(page);
        extra.putParcelableArrayList("pages", pages);
        // get() blocks until the task is done and the callback asserts that it succeeded; idle()
        // then runs what the save posted to the main looper.
        new EntrySaveTask(app).execute(AppAsyncTask.Param.newInstance(1, extra, (c, ok, b) -> assertTrue(ok))).get();
        AppRun.idle();
        return page;
    }

    /** A 1200x800 JPEG standing for a photo in the gallery. */
    static File photo(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos/" + name);
        // An existing file is reused; a deleted one is written again at 1200 by 800.
        return f.exists() ? f : AppRun.jpeg(f, 1200, 800);
    }

    /** The change files the uploader has still to send for the journal. */
    static List<File> changeFiles(Diary d) {
        // Walks the journal's change folder and returns the JSON files found, in sorted order.
        List<File> files = new ArrayList<>();
        collect(DiaryFile.getDiaryChangeFolder(RuntimeEnvironment.getApplication(), d.getId()), files);
        return files;
    }

    private static void collect(File f, List<File> files) {
        // Only files ending in ".json" are counted; folders are only walked.
        if (f.isFile() && f.getName().endsWith(".json")) files.add(f);
        File[] c = f.listFiles();
        // listFiles() is null for a plain file or an unreadable folder, which ends the walk there;
        // sorting makes the order repeatable.
        if (c != null) { java.util.Arrays.sort(c); for (File x : c) collect(x, files); }
    }

    static String get(String api) throws Exception {
        // A full URL, such as an uploaded image's address, is used as it is; anything else is a
        // path on the local server.
        HttpURLConnection c = (HttpURLConnection) new URL(api.startsWith("http") ? api : "http://127.0.0.1:" + AppRun.PORT + "/" + api).openConnection();
        assertEquals(200, c.getResponseCode());
        // The "\\A" delimiter reads the whole body as one token; an empty body gives "" and the
        // rest is trimmed.
        try (Scanner s = new Scanner(c.getInputStream(), "ISO-8859-1").useDelimiter("\\A")) { return s.hasNext() ? s.next().trim() : ""; }
    }

    /**
     * Gives the pixel width of the JPEG at the URL.
     */
    private static int jpegWidth(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is decoded, which is enough to fill outWidth without building the
        // bitmap.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(c.getInputStream(), null, o);
        return o.outWidth;
    }
}
