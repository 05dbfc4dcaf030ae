/*
 * Drives the Java journal screens end to end under Robolectric, checking what they write to disk
 * and, in the first test, what reaches the local server. Each test calls AppRun.boot and signs up,
 * and then either builds a journal through the UI or writes one with storedJournal using the app's
 * PageWriter and DiaryWriter. The activities are then started with intents and touched through
 * their views. Results are read back from the diary folder as JSON, from page and change files,
 * and from the server with get. Dialogs are reached through ShadowDialog.getLatestDialog, so each
 * one must be the newest dialog when it is used.
 */
package world.trav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static world.trav.AppRun.find;
import static world.trav.AppRun.text;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import cc.jalralix.trav.R;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.diary.DiaryInfoAct;
import cc.jalralix.trav.entry.EntryAct;
import cc.jalralix.trav.entry.NewJournalAct;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.page.PageAct;
import cc.jalralix.trav.page.PageWriter;
import cc.jalralix.trav.pageList.DiaryWriter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import world.trav.activity.compose.view.ComposeJournalAct;

/** The older Java journal screens: new journal, entries from photos, page editor, journal info. */
@RunWith(RobolectricTestRunner.class)
public class LegacyJournalTest {
    /**
     * The Robolectric application shared by the helpers. It supplies the diary folders, the
     * permission grants and the external files directory for the photos.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a journal from the form and two days of photos, then follows it to the published
     * result. There are five photos across two days, plus one photo older than the chosen range,
     * so the expected outcome is two pages, five photos and no stray photo.
     */
    @Test
    @Config(qualifiers = "h2000dp") // room for every entry row
    public void newJournalFormThenEntriesSuggestedFromTwoDaysOfPhotosAreSavedIntoItsFiles() throws Exception {
        AppRun.boot();
        String uid = AppRun.signUp("Ann", "ann@example.com", "secret1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers AppRun.Photos as the content provider behind MediaStore.AUTHORITY, so the
        // app's media queries see only the photos added by photo().
        Robolectric.setupContentProvider(AppRun.Photos.class, MediaStore.AUTHORITY);
        // day1 and day2 become the picked date range, while old (nine days back) falls outside it.
        // The photo taken on it must therefore end up on no page.
        Calendar day1 = daysAgo(3), day2 = daysAgo(2), old = daysAgo(9);
        // Day one has three photos (9:00, 9:05 and 17:30) and day two has two (12:00 and 12:20),
        // which gives the photo_count of 5 checked at the end.
        String a1 = photo("a1", day1, 9, 0), a2 = photo("a2", day1, 9, 5), a3 = photo("a3", day1, 17, 30);
        String b1 = photo("b1", day2, 12, 0), b2 = photo("b2", day2, 12, 20), before = photo("z", old, 8, 0);

        // NewJournalAct: the form refuses to go on without a cover, which comes from the app's gallery
        Activity form = AppRun.start(new Intent(app, NewJournalAct.class));
        ((EditText) form.findViewById(R.id.journalName)).setText("Alps");
        ((EditText) form.findViewById(R.id.descriptionView)).setText("Two days walking");
        // Without a cover the form only shows a toast and stays open.
        form.findViewById(R.id.nextButton).performClick();
        assertEquals("Add a cover photo for your journal", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        form.findViewById(R.id.cameraView).performClick();
        // Takes the gallery intent the form launched for a result, so the gallery can be started
        // by hand and its answer fed back.
        ShadowActivity.IntentForResult toGallery = shadowOf(form).getNextStartedActivityForResult();
        Activity gallery = AppRun.start(toGallery.intent);
        RecyclerView grid = gallery.findViewById(R.id.gallery_grid);
        // The grid fills after the screen starts, so the test waits for a visible cell. It then
        // runs the same search again, because the wait does not hand back the view it found.
        AppRun.waitFor("the gallery's photos", () -> find(grid, v -> v.getId() == R.id.img_queue && v.isShown()) != null);
        find(grid, v -> v.getId() == R.id.img_queue && v.isShown()).performClick();
        gallery.findViewById(R.id.fab_done).performClick();
        assertTrue(gallery.isFinishing());
        // Delivers the gallery's result intent to the form as the answer to that request. That
        // gives the form its cover, so the second Next click finishes it.
        shadowOf(form).receiveResult(toGallery.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        form.findViewById(R.id.nextButton).performClick();
        assertTrue(form.isFinishing());
        Intent journal = shadowOf(form).getResultIntent();

        // what UserFragment does with the form's result: EntryAct for a new journal
        Activity entry = AppRun.start(new Intent(app, EntryAct.class).putExtra("newJournal", true)
                .putExtra("data", (android.os.Parcelable) journal.getParcelableExtra("data")));
        RecyclerView rows = entry.findViewById(R.id.entryRecyclerView);
        AppRun.waitFor("the blank entry", () -> find(rows, v -> v.getId() == R.id.label_action && v.isShown()) != null);
        find(rows, v -> v.getId() == R.id.label_action && v.isShown()).performClick();
        AppRun.idle();
        // From day1 to day2 excludes the nine-day-old photo. That leaves two days with photos,
        // which is why two suggested entries are awaited.
        pickDate(rows, R.id.filter_from_date_label, day1);
        pickDate(rows, R.id.filter_to_date_label, day2);
        AppRun.waitFor("two suggested entries", () -> count(rows, v -> v.getId() == R.id.entry_date && v.isShown()) == 2);
        // a tap on a suggested photo opens the older photo viewer on that entry's photos
        find(rows, v -> v.getId() == R.id.imageView && v.isShown()).performClick();
        // The activity the entry screen started on the tap is brought up so its pager can be
        // checked.
        Activity viewer = AppRun.follow(entry);
        android.support.v4.view.ViewPager pager = viewer.findViewById(R.id.vp);
        assertTrue(pager.getAdapter().getCount() > 0 && find(pager, v -> v.getId() == R.id.iv && v.isShown()) != null);
        // The fab saves the entries. For a new journal, the entry screen finishes and starts
        // ComposeJournalAct with the publish flag instead of returning a result.
        entry.findViewById(R.id.fab).performClick();
        AppRun.waitFor("the save", entry::isFinishing);
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(ComposeJournalAct.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(ComposeJournalAct.Companion.getPUBLISH_REQUEST(), false));

        // the journal's files: named and described from the form, with the cover, one page per day
        File[] diaries = DiaryFile.getDiaryFolder(app).listFiles((d, n) -> n.matches("diary\\..*\\.json"));
        assertEquals(1, diaries.length);
        JsonObject diary = json(diaries[0]);
        assertEquals("Alps", diary.get("name").getAsString());
        assertEquals("Two days walking", diary.get("description").getAsString());
        assertEquals(uid, diary.get("userId").getAsString());
        assertTrue(diary.get("coverUri").getAsString().endsWith(".jpg"));
        JsonArray pages = diary.getAsJsonArray("pages");
        assertEquals(2, pages.size());
        // The diary id comes from the file name. Each page file is then found by the page ids
        // listed in the diary's pages array, in that order.
        String id = DiaryFile.getDiaryIdFromDiaryFile(diaries[0]);
        String page1 = text(new File(DiaryFile.getDiaryFolder(app, id), DiaryFile.buildPageFileName(pages.get(0).getAsJsonObject().get("id").getAsString())));
        String page2 = text(new File(DiaryFile.getDiaryFolder(app, id), DiaryFile.buildPageFileName(pages.get(1).getAsJsonObject().get("id").getAsString())));
        // The photo paths returned by photo() are looked for as plain text. Every day-one photo
        // must be on page one only, and every day-two photo on page two only.
        for (String p : new String[] {a1, a2, a3}) assertTrue(p, page1.contains(p) && !page2.contains(p));
        for (String p : new String[] {b1, b2}) assertTrue(p, page2.contains(p) && !page1.contains(p));
        assertFalse(page1.contains(before) || page2.contains(before));
        // what the uploader sends: page change files and the photos cached at upload size
        assertEquals(2, DiaryFile.getDiaryChangeFolder(app, id).listFiles((d, n) -> n.startsWith("page.")).length);
        // The cache.<id> folder inside the diary folder holds b2.jpg, the second day's last photo.
        assertTrue(new File(DiaryFile.getDiaryFolder(app), "cache." + id + "/b2.jpg").exists());

        // the journal editor EntryAct hands it to publishes it to the server
        AppRun.start(next);
        // the journal's info goes up first, then each page in a request of its own
        AppRun.waitFor("the published journal with both pages", () -> get("api/user/" + uid + "/diary").contains("\"day_count\":2"));
        JsonObject meta = new JsonParser().parse(get("api/user/" + uid + "/diary")).getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("meta_info");
        assertEquals(2, meta.get("day_count").getAsInt());
        // 3 photos from day one plus 2 from day two, with the old photo left out.
        assertEquals(5, meta.get("photo_count").getAsInt());
    }

    /**
     * Adds an entry to an existing one-page journal and checks its place in the pages array. The
     * new entry is dated five days back while the stored page is dated now, so the new page must
     * come first.
     */
    @Test
    public void entryActAddsAnEarlierTextEntryToAJournalBeforeItsPages() throws Exception {
        AppRun.boot();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Diary diary = storedJournal(AppRun.signUp("Ann", "ann@example.com", "secret1"));
        AppRun.nextSecond(); // page ids are made of the time to the second
        // as ComposeJournalAct's "add page" opens it
        Activity entry = AppRun.start(new Intent(app, EntryAct.class).putExtra(EntryAct.DIARY_ID, diary.getId()));
        RecyclerView rows = entry.findViewById(R.id.entryRecyclerView);
        AppRun.waitFor("the blank entry", () -> find(rows, v -> v.getId() == R.id.add_text && v.isShown()) != null);
        // The entry's date is set before its text, to five days ago, which is earlier than the
        // stored page's creation date.
        pickDate(rows, R.id.entry_date, daysAgo(5));
        find(rows, v -> v.getId() == R.id.add_text && v.isShown()).performClick();
        AppRun.idle();
        EditText field = (EditText) find(rows, v -> v.getId() == R.id.edittext_item_holder && v.isShown());
        field.setText("Harbour at dawn");
        find(rows, v -> v.getId() == R.id.menu_done && v.isShown()).performClick();
        AppRun.idle();
        entry.findViewById(R.id.fab).performClick();
        AppRun.waitFor("the save", entry::isFinishing);
        // When the entry screen is opened with a journal id rather than newJournal, it returns
        // RESULT_OK and starts nothing.
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        assertNull(shadowOf(entry).getNextStartedActivity());
        // the new page goes first, being the earlier one
        JsonArray pages = json(DiaryFile.getDiaryFile(app, diary.getId())).getAsJsonArray("pages");
        assertEquals(2, pages.size());
        // The stored page moves to index 1 and keeps its id, and the added page gets a different
        // id.
        assertEquals(diary.getPage(0).getId(), pages.get(1).getAsJsonObject().get("id").getAsString());
        String added = pages.get(0).getAsJsonObject().get("id").getAsString();
        assertNotEquals(diary.getPage(0).getId(), added);
        assertTrue(text(new File(DiaryFile.getDiaryFolder(app, diary.getId()), DiaryFile.buildPageFileName(added))).contains("Harbour at dawn"));
    }

    /**
     * Edits the stored page's only text item from its item menu and checks the page file and its
     * change file. The screen is recreated while the menu is open.
     */
    @Test
    public void pageActEditsAPageTextIntoItsFile() throws Exception {
        AppRun.boot();
        Diary diary = storedJournal(AppRun.signUp("Ann", "ann@example.com", "secret1"));
        Page page = diary.getPage(0);
        ActivityController<PageAct> screen = Robolectric.buildActivity(PageAct.class, new Intent(app, PageAct.class).putExtra(PageAct.DIARY, diary)
                .putExtra(PageAct.PAGE_INDEX, 0).putExtra(PageAct.ACTION, PageAct.ACTION_VIEW)).setup();
        AppRun.waitFor("the page's text", () -> find(screen.get().findViewById(R.id.page_pager), FIRST_DRAFT) != null);
        View textRow = find(screen.get().findViewById(R.id.page_pager), FIRST_DRAFT);
        while (!(textRow.getParent() instanceof RecyclerView)) textRow = (View) textRow.getParent();
        textRow.performLongClick();
        AppRun.idle();
        // After recreate, screen.get() returns the new activity, so the page views are looked up
        // again from it. The menu dialog is then taken as the newest dialog.
        screen.recreate(); // the phone turned with the item menu open
        Activity editor = screen.get();
        View pageView = editor.findViewById(R.id.page_pager);
        AppRun.waitFor("the page's text again", () -> find(pageView, FIRST_DRAFT) != null);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0); // Edit
        AppRun.waitFor("the text editor", () -> find(pageView, v -> v.getId() == R.id.edittextItemHolder && v.isShown()) != null);
        EditText field = (EditText) find(pageView, v -> v.getId() == R.id.edittextItemHolder && v.isShown());
        field.setText("Final words");
        find(pageView, v -> v.getId() == R.id.doneMenu && v.isShown()).performClick();
        File file = new File(DiaryFile.getDiaryFolder(app, diary.getId()), DiaryFile.buildPageFileName(page.getId()));
        AppRun.waitFor("the page file", () -> text(file).contains("Final words"));
        // The old text must be gone from the page file, not just joined by the new text.
        assertFalse(text(file).contains("First draft"));
        File[] changes = DiaryFile.listPageChangeFiles(app, diary.getId(), page.getId());
        // Exactly one change file is expected for that page, and it holds the edited text. A null
        // listing fails here too.
        assertTrue(changes != null && changes.length == 1 && text(changes[0]).contains("Final words"));
        // Backing out after the edit reports RESULT_OK to whoever opened the page.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    /**
     * Opens the place picker, destroys the page screen with its state saved, then rebuilds it from
     * that state. The picker's result is delivered between create and resume, and the chosen place
     * must still reach the page file.
     */
    @Test
    public void pageActSavesAPlaceThatReturnsToItAfterItWasRecreated() throws Exception {
        AppRun.boot();
        Diary diary = storedJournal(AppRun.signUp("Ann", "ann@example.com", "secret1"));
        Intent open = new Intent(app, PageAct.class).putExtra(PageAct.DIARY, diary)
                .putExtra(PageAct.PAGE_INDEX, 0).putExtra(PageAct.ACTION, PageAct.ACTION_VIEW);
        ActivityController<PageAct> screen = Robolectric.buildActivity(PageAct.class, open).setup();
        AppRun.waitFor("the page's text", () -> find(screen.get().findViewById(R.id.page_pager), FIRST_DRAFT) != null);
        screen.get().findViewById(R.id.menu_add_location).performClick(); // the place picker opens
        android.os.Bundle saved = new android.os.Bundle();
        screen.pause().stop().saveInstanceState(saved).destroy(); // and the phone turns
        // Android recreates the screen and hands it the picker's answer before it resumes
        ActivityController<PageAct> again = Robolectric.buildActivity(PageAct.class, open)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        // The result reaches the recreated activity before resume(), so PageAct must handle it
        // with only the restored state in place.
        again.get().onActivityResult(PageAct.ADD_PAGE_LOC_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("location", cc.jalralix.trav.map.Location.newLocation(38.71, -9.13, "Alfama")));
        again.resume().visible();
        File file = new File(DiaryFile.getDiaryFolder(app, diary.getId()), DiaryFile.buildPageFileName(diary.getPage(0).getId()));
        AppRun.waitFor("the place saved", () -> text(file).contains("Alfama"));
    }

    /**
     * Renames the stored journal and checks three things: the journal file, the single change
     * file, and that its one page is kept.
     */
    @Test
    public void diaryInfoActRenamesAJournal() throws Exception {
        AppRun.boot();
        Diary diary = storedJournal(AppRun.signUp("Ann", "ann@example.com", "secret1"));
        // as ComposeJournalAct opens it
        Activity info = AppRun.start(new Intent(app, DiaryInfoAct.class).putExtra("diaryId", diary.getId()).putExtra("index", 0));
        EditText name = info.findViewById(R.id.et_diaryName);
        AppRun.waitFor("the journal's name", () -> name.getText().toString().equals("Lisbon"));
        name.setText("Lisbon in spring");
        info.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // the journal file, and the change file the uploader sends, which is written last
        File changes = DiaryFile.getDiaryChangeFolder(app, diary.getId());
        // list() is null while the folder is missing, so the check guards against null before
        // counting. The single file must already hold the new name.
        AppRun.waitFor("the change file", () -> changes.list() != null && changes.list().length == 1
                && text(changes.listFiles()[0]).contains("Lisbon in spring"));
        JsonObject file = json(DiaryFile.getDiaryFile(app, diary.getId()));
        assertEquals("Lisbon in spring", file.get("name").getAsString());
        assertEquals(1, file.getAsJsonArray("pages").size());
    }

    /** A journal with one text page, written by the app's own writers. */
    /** The text row of the page that storedJournal writes. */
    private static final Predicate<View> FIRST_DRAFT =
            v -> v instanceof TextView && "First draft".equals(((TextView) v).getText().toString());

    /**
     * Writes a one-page journal named Lisbon whose page holds the single text item "First draft".
     * Both the diary and the page get a creation date of now. The assertion fails the test at once
     * if either writer returns false.
     */
    private Diary storedJournal(String uid) {
        Diary diary = Diary.createJournal("Lisbon");
        diary.setUserId(uid);
        diary.setCreationDate(new cc.jalralix.trav.page.Date());
        Page page = Page.newInstance(0);
        page.setDiaryId(diary.getId());
        page.setCreationDate(new cc.jalralix.trav.page.Date());
        page.addItem("First draft");
        diary.addPage(page);
        DiaryFile.getDiaryFolder(app).mkdirs(); // as DiariesReader leaves it when the app lists its journals
        assertTrue(PageWriter.writePage(page, app) && DiaryWriter.writeDiary(app, diary, false, -1));
        return diary;
    }

    /**
     * Taps the label to open a date picker, then sets the day and confirms it. The picker is found
     * as the newest dialog. DatePickerDialog.updateDate and Calendar.MONTH both count months from
     * 0, so the month passes through unchanged.
     */
    private static void pickDate(View rows, int label, Calendar day) {
        find(rows, v -> v.getId() == label && v.isShown()).performClick();
        AppRun.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /**
     * Keeps the current time of day. Calendar.add rolls across month and year ends, so daysAgo(3)
     * on the 2nd of a month lands in the previous month.
     */
    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c;
    }

    /** Writes a real image file and lists it in the media store, taken on that day at h:m. */
    private String photo(String name, Calendar day, int h, int m) throws Exception {
        // Each photo is a 40 by 30 JPEG under DCIM in the app's external files directory.
        File f = AppRun.jpeg(new File(app.getExternalFilesDir(null), "DCIM/" + name + ".jpg"), 40, 30);
        // The clone leaves the caller's Calendar untouched, so the same day1 can serve several
        // photos.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        // The time taken is passed in whole seconds. For day1 at 9:05 that is the epoch
        // milliseconds of that moment divided by 1000, with seconds and milliseconds left from the
        // current time.
        AppRun.Photos.add(f, c.getTimeInMillis() / 1000);
        return f.getPath();
    }

    /**
     * Depth-first count of matching views, the root included. For a group that fails the test but
     * has two matching children, the result is 1 times 0 plus 1 plus 1, so 2.
     */
    private static int count(View v, Predicate<View> p) {
        int n = p.test(v) ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), p);
        return n;
    }

    /**
     * GET against the local server on AppRun.PORT, returning the body as UTF-8.
     * HttpURLConnection.getInputStream throws on an error status, and any IOException becomes an
     * AssertionError, so a failed request fails the test.
     */
    private static String get(String path) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + AppRun.PORT + "/" + path).openConnection();
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gson's getAsJsonObject throws if the file's top-level value is not an object.
     */
    private static JsonObject json(File f) {
        return new JsonParser().parse(text(f)).getAsJsonObject();
    }
}
