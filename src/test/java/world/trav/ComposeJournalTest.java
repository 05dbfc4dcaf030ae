/*
 * Robolectric tests drive the journal composer from end to end, with the app running against the
 * replacement server. Each test first calls openJournal, which signs a user up, gives them a
 * two-photo gallery and writes the journal "Alps" under ID to disk, optionally with one saved
 * entry. It then launches the app and opens that journal from the list. The tests click through
 * the composer's sheets, which sheet finds by fragment tag, and poll with AppRun.waitFor until
 * AppRun.readJournal shows the expected file state. They then check the composer rows through
 * composeTexts. The class's Config installs Places as the Geocoder shadow, so a place search is
 * answered without the network.
 */
package world.trav;

import static org.junit.Assert.*;
import static world.trav.MyJournalsTest.click;
import static world.trav.MyJournalsTest.find;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import cc.jalralix.trav.R;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.map.FetchAddressIS;
import cc.jalralix.trav.page.ImageItem;
import cc.jalralix.trav.page.Item;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.page.TextItem;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import world.trav.repo.journal.JournalWriter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeJournalTest.Places.class)
public class ComposeJournalTest {
    /**
     * The journal id that openJournal writes under; every read-back, and the change and cache
     * folders, are looked up by it.
     */
    private static final String ID = "200301100000";

    @Test
    public void newEntryWithTextPhotosPlaceAndDateIsWrittenAndShown() throws Exception {
        // The journal starts with no pages, so the later wait for a page count of 1 means exactly
        // this new entry was saved.
        Activity screen = openJournal(null);
        click(screen.findViewById(R.id.fabAddEntry));
        AppRun.waitFor("the entry screen", () -> screen.findViewById(R.id.btnText) != null);
        // Done with nothing added must be refused with the empty-entry toast, and the entry screen
        // must stay open, which the btnText check confirms.
        click(screen.findViewById(R.id.btnDone));
        assertEquals(screen.getString(R.string.entry_is_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.findViewById(R.id.btnText));

        click(screen.findViewById(R.id.btnText));
        // sheet idles the main looper first, so the text editor fragment is attached before it is
        // looked up by its tag.
        DialogFragment editor = sheet(screen, "textEditor");
        ((EditText) editor.getView().findViewById(R.id.editText)).setText("Sunrise over the lake");
        click(editor.getView().findViewById(R.id.btnDone));

        click(screen.findViewById(R.id.btnImage));
        // Two gallery photos are added; no place is set yet, so the geotag icon is expected at
        // alpha 50.
        MyJournalsTest.pickPhotos(screen, "photoGallery", 2);
        View geotag = screen.findViewById(R.id.entry).findViewById(R.id.ivGeotag);
        assertEquals(50, ((android.widget.ImageView) geotag).getImageAlpha()); // photos with no place: the icon dimmed

        click(screen.findViewById(R.id.btnLocation));
        DialogFragment place = sheet(screen, "location");
        MyJournalsTest.answerYes();
        click(place.getView().findViewById(R.id.btnSearch));
        ((EditText) place.getView().findViewById(R.id.edtPlace)).setText("zermatt");
        click(place.getView().findViewById(R.id.btnGo));
        // The search hands the lookup to FetchAddressIS by a service intent that Robolectric only
        // records. The test rebuilds the service from that intent, runs handleIntent and idles so
        // the answer reaches the sheet.
        Intent lookup = started(FetchAddressIS.class);
        assertNotNull("no address lookup started", lookup);
        Robolectric.buildIntentService(FetchAddressIS.class, lookup).create().handleIntent();
        AppRun.idle();
        click(place.getView().findViewById(R.id.btnDone));

        click(screen.findViewById(R.id.btnCalendar));
        DatePickerDialog picker = (DatePickerDialog) sheet(screen, "datepicker").getDialog();
        // Only the day (14) and year (2020) are asserted below; the month constant just makes the
        // date valid.
        picker.updateDate(2020, Calendar.MARCH, 14);
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));

        // The save runs in the background, so the test polls the journal file until its single
        // page appears.
        click(screen.findViewById(R.id.btnDone));
        AppRun.waitFor("the entry saved", () -> AppRun.readJournal(ID).getPageCount() == 1);
        Page page = AppRun.readJournal(ID).getPage(0);
        assertEquals("Zermatt", page.getLocation().name);
        Calendar c = Calendar.getInstance();
        c.setTime(page.getCreationDate());
        assertEquals(14, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(2020, c.get(Calendar.YEAR));
        List<String> paths = new ArrayList<>();
        String text = null;
        // The last TextItem's text is kept, and every ImageItem sub-item contributes its file
        // name, so the two photos are checked by name in any order.
        for (Item item : page.getItemsView()) {
            if (item instanceof TextItem) text = item.getText();
            if (item instanceof ImageItem) for (ImageItem.SubItem s : ((ImageItem) item).subItem) paths.add(new File(s.uri.getPath()).getName());
        }
        assertEquals("Sunrise over the lake", text);
        assertEquals(2, paths.size());
        assertTrue(paths.contains("a.jpg") && paths.contains("b.jpg"));

        AppRun.waitFor("the entry in the journal", () -> composeTexts(screen).contains("Sunrise over the lake"));
        assertTrue(composeTexts(screen).contains("Zermatt"));
        // The row date is compared with getWebPrettyDate applied to the saved date, so both sides
        // use the same formatting.
        assertTrue(composeTexts(screen).contains(cc.jalralix.trav.util.Util.getWebPrettyDate(page.getCreationDate())));
        RecyclerView photos = screen.findViewById(R.id.composeList).findViewById(R.id.photoMosaic);
        assertEquals(2, photos.getAdapter().getItemCount());
    }

    @Test
    public void entryTextEditedThenDeletedIsWrittenWithChangeFiles() throws Exception {
        // One text item on page 0; openJournal saves it with EntrySaveTask before launch, so the
        // composer opens showing it.
        Page entry = Page.newInstance(0);
        entry.addItem("First light");
        Activity screen = openJournal(entry);
        View list = screen.findViewById(R.id.composeList);
        File changes = cc.jalralix.trav.diary.DiaryFile.getDiaryChangeFolder(screen, ID);

        AppRun.clickText(list, "First light");
        DialogFragment editor = sheet(screen, "textEditor");
        assertEquals("First light", ((EditText) editor.getView().findViewById(R.id.editText)).getText().toString());
        ((EditText) editor.getView().findViewById(R.id.editText)).setText("Last light");
        click(editor.getView().findViewById(R.id.btnDone));
        AppRun.waitFor("the edited text saved", () -> "Last light".equals(text(AppRun.readJournal(ID).getPage(0))));
        assertTrue(composeTexts(screen).contains("Last light"));
        // Change files for this entry sit in a subfolder named "page.<id>" under the journal's
        // change folder.
        File pageChanges = new File(changes, "page." + entry.getId());
        AppRun.waitFor("a change file for the edit", () -> newest(pageChanges).contains("Last light"));

        AppRun.clickText(list, "Last light");
        click(sheet(screen, "textEditor").getView().findViewById(R.id.btnDelete));
        // Deleting the only text item must leave the saved page with zero items.
        AppRun.waitFor("the deleted text saved", () -> AppRun.readJournal(ID).getPage(0).getItemsCount() == 0);
        assertFalse(composeTexts(screen).contains("Last light"));
    }

    @Test
    public void changedCoverAndTitleAreWrittenCachedAndListed() throws Exception {
        Activity screen = openJournal(null);
        View list = screen.findViewById(R.id.composeList);
        composeTexts(screen);
        click(list.findViewById(R.id.cover));
        // The check below expects b.jpg as the new cover, so the picked photo replaces the a.jpg
        // cover that openJournal set.
        MyJournalsTest.pickPhotos(screen, "CoverGalleryFragment", 1);
        AppRun.clickText(list, "Alps");
        DialogFragment editor = sheet(screen, "titleTextEditor");
        ((EditText) editor.getView().findViewById(R.id.editText)).setText("Alps 2021");
        click(editor.getView().findViewById(R.id.btnDone));
        AppRun.waitFor("the new title saved", () -> "Alps 2021".equals(AppRun.readJournal(ID).getName()));
        assertEquals("b.jpg", new File(AppRun.readJournal(ID).getCoverUri().getPath()).getName());
        // After the title is saved, the new cover must also be copied into the journal's image
        // cache folder.
        File cache = cc.jalralix.trav.app.ImageCacher.getDiaryCacheFolder(screen, ID);
        AppRun.waitFor("the cover cached", () -> new File(cache, "b.jpg").exists());
        // Back returns to my journals, where the row must show the new title.
        screen.onBackPressed();
        AppRun.waitFor("the renamed row", () -> MyJournalsTest.rowTexts(screen).contains("Alps 2021"));
    }

    /**
     * Returns the first TextItem's text or null, so the wait for the edited text keeps polling
     * while the page has none.
     */
    private static String text(Page page) {
        for (Item item : page.getItemsView()) if (item instanceof TextItem) return item.getText();
        return null;
    }

    /** The newest change file in this folder (they are named by time), or "". */
    private static String newest(File folder) {
        // File.list gives null when the folder does not exist yet; that case and an empty folder
        // return "", so the wait keeps polling.
        String[] names = folder.list();
        if (names == null || names.length == 0) return "";
        // Names sort as strings, so the last one is the newest only while the time-based names
        // have equal length.
        java.util.Arrays.sort(names);
        return AppRun.text(new File(folder, names[names.length - 1]));
    }

    /** The last service intent started for this class (Android would run it). */
    private static Intent started(Class<?> service) {
        Intent found = null;
        // Drains every started service queued on the application, keeping the last one that
        // matches. The queue is consumed, so a second call sees none of these intents.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Intents with no component (implicit ones) are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) found = i;
        }
        return found;
    }

    /** Logged in with a gallery, the journal "Alps" on disk (with the given entry, if any), opened from my journals. */
    private static Activity openJournal(Page entry) throws Exception {
        // Photo a is both in the gallery and the journal's cover; photo b is the one a cover
        // change can pick.
        AppRun.boot();
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        File cover = MyJournalsTest.photo("a");
        MyJournalsTest.gallery(cover, MyJournalsTest.photo("b"));
        Diary d = new Diary(ID);
        d.setName("Alps");
        d.setDescription("Walking");
        d.setUserId(me);
        d.setCoverUri(android.net.Uri.fromFile(cover));
        JournalWriter.INSTANCE.write(RuntimeEnvironment.getApplication(), d, new JournalWriter.Callback() {
            public void onSuccess() {}
            // A failed write throws AssertionError, so the test fails here rather than later on a
            // missing journal.
            public void onError(String error) { throw new AssertionError(error); }
        });
        // The entry is saved through the app's own save task, with the diary and page list under
        // the "diary" and "pages" keys. get() blocks until it finishes, and the callback asserts
        // success.
        if (entry != null) {
            entry.setDiaryId(ID);
            android.os.Bundle b = new android.os.Bundle();
            b.putParcelable("diary", d);
            b.putParcelableArrayList("pages", new ArrayList<>(Collections.singletonList(entry)));
            new cc.jalralix.trav.entry.EntrySaveTask(RuntimeEnvironment.getApplication())
                    .execute(cc.jalralix.trav.app.AppAsyncTask.Param.newInstance(1, b, (code, ok, data) -> assertTrue(ok))).get();
            AppRun.idle();
        }
        Activity screen = AppRun.launch();
        AppRun.waitFor("the journal row", () -> MyJournalsTest.rowTexts(screen).contains("Alps"));
        AppRun.clickText(screen.findViewById(R.id.journals), "Alps");
        // Waiting for the description "Walking" ensures the journal's header row is bound before
        // the test interacts with it.
        AppRun.waitFor("the composer", () -> screen.findViewById(R.id.composeList) != null && composeTexts(screen).contains("Walking"));
        return screen;
    }

    /**
     * Fails with "no <tag>" if no fragment with that tag is attached after idling.
     */
    private static DialogFragment sheet(Activity screen, String tag) {
        AppRun.idle();
        DialogFragment f = (DialogFragment) find(((FragmentActivity) screen).getSupportFragmentManager(), tag);
        assertNotNull("no " + tag, f);
        return f;
    }

    /** The texts of the composer's rows. */
    static List<String> composeTexts(Activity a) {
        return AppRun.listTexts(a, R.id.composeList);
    }

    /** The platform's geocoder as the network service would answer a place name. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address a = new Address(Locale.UK);
            a.setLocality(name.substring(0, 1).toUpperCase() + name.substring(1));
            a.setLatitude(46.02);
            a.setLongitude(7.75);
            return Collections.singletonList(a);
        }
    }
}
