/*
 * Robolectric tests of the journal list on the main screen and of the new-journal form. The first
 * two tests prepare disk or server state (journals written with JournalWriter, a profile photo
 * uploaded with ProfileImageUploader, or a plain file where the journal folder belongs), then
 * launch the app and read the list through rowTexts. The last two use startWithGallery,
 * openNewJournal, pickPhotos, type and click in that order to fill the form, then check the diary
 * files written under the external files folder. pickPhotos first calls answerYes, because opening
 * the cover picker starts a permission screen before the gallery sheet is shown.
 */
package world.trav;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import cc.jalralix.trav.R;
import cc.jalralix.trav.diary.Diary;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import world.trav.activity.main.view.AppMainAct;
import world.trav.repo.journal.JournalWriter;

@RunWith(RobolectricTestRunner.class)
public class MyJournalsTest {
    @Test
    public void loggedInStartListsJournalsOnDiskNewestFirst() throws Exception {
        // The app is booted before signUp; signUp's return value is the user id that the journals
        // below are stamped with.
        AppRun.boot();
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        // The id 200301100000 is greater than 190301100000, so New trip is the newer journal; the
        // third journal belongs to a different user id and must stay off this user's list.
        write("190301100000", "Old trip", me);
        write("200301100000", "New trip", me);
        write("210301100000", "Not mine", "someone-else");
        // The account's photo is on the server (set from another device), not on this one
        android.os.Bundle b = new android.os.Bundle();
        b.putString(cc.jalralix.trav.profile.ProfileImageUploader.USER_ID, me);
        b.putString(cc.jalralix.trav.profile.ProfileImageUploader.PROFILE_IMAGE, photo("me").getPath());
        // get() blocks until the upload task has finished, so the photo is on the server before
        // launch; its result data must carry taskStatus 1.
        assertEquals(1, new cc.jalralix.trav.profile.ProfileImageUploader(RuntimeEnvironment.getApplication())
                .execute(cc.jalralix.trav.app.AppAsyncTask.Param.newInstance(1, b, (c, ok, d) -> { })).get().data.getInt("taskStatus"));
        cc.jalralix.trav.profile.UserProfile profile = cc.jalralix.trav.profile.UserProfile.getInstance(RuntimeEnvironment.getApplication());
        // With no local copy, the photo checked at the end of the test can only come from a
        // download after launch.
        assertNull(profile.getLocalProfileImage());
        Activity screen = AppRun.launch();
        assertEquals(AppMainAct.class, screen.getClass());
        // Rows are read only once Old trip is listed, so the order checks below see a filled list.
        AppRun.waitFor("journal rows", () -> rowTexts(screen).contains("Old trip"));
        List<String> rows = rowTexts(screen);
        // The first row is the signed-up user's name, ahead of any journal row.
        assertEquals("Ann Lee", rows.get(0));
        assertTrue(rows.indexOf("New trip") < rows.indexOf("Old trip"));
        assertFalse(rows.contains("Not mine"));
        // Searches under the journals list for a diary_image ImageView that has a drawable,
        // meaning at least one cover photo has been loaded.
        AppRun.waitFor("a cover drawn", () -> AppRun.find(screen.findViewById(R.id.journals),
                v -> v.getId() == R.id.diary_image && ((android.widget.ImageView) v).getDrawable() != null) != null);
        // Requires a non-empty file at the stored path, not merely a path being set.
        AppRun.waitFor("the profile photo downloaded", () -> profile.getLocalProfileImage() != null && new java.io.File(profile.getLocalProfileImage()).length() > 0);
    }

    @Test
    public void unlistableJournalFolderGivesAListWithNoJournals() throws Exception {
        AppRun.boot();
        AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        java.io.File folder = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "diary");
        folder.delete();
        // createNewFile returns true only if nothing existed at that path, so the journal folder
        // is now a plain file.
        assertTrue(folder.createNewFile()); // a file where the journal folder belongs cannot be listed
        Activity screen = AppRun.launch();
        AppRun.waitFor("the journal list", () -> !rowTexts(screen).isEmpty());
        // Exactly the header row and the list title, with no journal rows.
        assertEquals(java.util.Arrays.asList("Ann Lee", "My journals"), rowTexts(screen));
    }

    @Test
    public void newJournalWithCoverTitleDescriptionAndAudienceIsWrittenAndListed() throws Exception {
        // The gallery holds a.jpg and then b.jpg, so b.jpg is the newest; picking one photo below
        // selects b.jpg, as checked after the write.
        Activity screen = startWithGallery();
        openNewJournal(screen);
        click(screen.findViewById(R.id.cover));
        pickPhotos(screen, "coverGalleryFragment", 1);
        type(screen, R.id.journalTitle, "Alps 2020");
        type(screen, R.id.journalDescription, "Two weeks walking");
        // One tap on the audience control is expected to give the status "public", asserted below.
        click(screen.findViewById(R.id.audience));
        click(screen.findViewById(R.id.fab));
        java.io.File folder = new java.io.File(screen.getExternalFilesDir(null), "diary");
        // the writer makes the journal's file and then its change file
        AppRun.waitFor("the journal's change file", () -> {
            String[] journals = folder.list((d, n) -> n.startsWith("diary."));
            String[] changes = journals.length == 1 ? new java.io.File(folder, journals[0].replace("diary.", "change.").replace(".json", "")).list() : null;
            return changes != null && changes.length > 0;
        });
        // Strips the diary. prefix and the .json suffix to get the journal id.
        String id = folder.list((d, n) -> n.startsWith("diary."))[0].replace("diary.", "").replace(".json", "");
        Diary written = cc.jalralix.trav.diary.DiariesReader.loadDiary(screen, new java.io.File(folder, "diary." + id + ".json"));
        assertEquals("Alps 2020", written.getName());
        assertEquals("Two weeks walking", written.getDescription());
        assertEquals("public", written.getStatus());
        assertTrue(written.getCoverUri().getPath().endsWith("b.jpg"));
        // After saving, the app shows the composer with the description; going back returns to the
        // list, which must then show the new row.
        AppRun.waitFor("the composer", () -> ComposeJournalTest.composeTexts(screen).contains("Two weeks walking"));
        screen.onBackPressed();
        AppRun.waitFor("the new row", () -> rowTexts(screen).contains("Alps 2020"));
    }

    @Test
    public void newJournalWithoutDescriptionIsRefused() throws Exception {
        Activity screen = startWithGallery();
        openNewJournal(screen);
        click(screen.findViewById(R.id.cover));
        pickPhotos(screen, "coverGalleryFragment", 1);
        type(screen, R.id.journalTitle, "Alps 2020");
        click(screen.findViewById(R.id.audience));
        click(screen.findViewById(R.id.fab));
        // The refusal is reported as a toast with the fill_in_all_to_proceed string.
        assertEquals(screen.getString(R.string.fill_in_all_to_proceed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The pause and idle give any background write time to run, so the empty folder below is
        // not just a write that has not happened yet.
        Thread.sleep(300);
        AppRun.idle();
        assertEquals(0, new java.io.File(screen.getExternalFilesDir(null), "diary").list((d, n) -> n.startsWith("diary.")).length);
        // The form is still open, with its description field present.
        assertNotNull(screen.findViewById(R.id.journalDescription));
    }

    /** Logged in, a MediaStore holding a.jpg and b.jpg; returns the start screen. */
    static Activity startWithGallery() throws Exception {
        AppRun.boot();
        AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        gallery(photo("a"), photo("b"));
        Activity screen = AppRun.launch();
        AppRun.waitFor("the journal list", () -> !rowTexts(screen).isEmpty());
        return screen;
    }

    private static void openNewJournal(Activity screen) {
        rowTexts(screen);
        click(screen.findViewById(R.id.addJournal));
        // The new journal screen counts as open once its title field exists.
        AppRun.waitFor("the new journal screen", () -> screen.findViewById(R.id.journalTitle) != null);
    }

    static void click(View v) {
        // Fails with an assertion when the view id is missing from the screen, rather than with a
        // NullPointerException.
        assertNotNull(v);
        v.performClick();
        AppRun.idle();
    }

    /**
     * Sets the text directly on the EditText inside the TextInputLayout; no key events are sent.
     */
    private static void type(Activity screen, int layout, String text) {
        ((android.support.design.widget.TextInputLayout) screen.findViewById(layout)).getEditText().setText(text);
    }

    /** Says yes to the app's permission request, then picks the newest n photos in the gallery sheet and taps done. */
    static void pickPhotos(Activity screen, String sheetTag, int n) {
        answerYes();
        // Uses find, so the sheet is found even if it is a child fragment.
        android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment) find(((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager(), sheetTag);
        assertNotNull("no sheet " + sheetTag, sheet);
        AppRun.waitFor("the photo grid", () -> sheet.getView().findViewById(R.id.recyclerView) != null);
        RecyclerView grid = sheet.getView().findViewById(R.id.recyclerView);
        // Measuring and laying out the grid at 480 by 2000 makes the RecyclerView create its child
        // views; without it getChildCount would be zero.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        // Stops after n picks or when the children run out; children without an img_queue image
        // are skipped.
        for (int i = 0, picked = 0; i < grid.getChildCount() && picked < n; i++) {
            View image = grid.getChildAt(i).findViewById(R.id.img_queue);
            if (image != null) { click(image); picked++; }
        }
        click(sheet.getView().findViewById(R.id.btnDone));
    }

    /** Says yes on the permission screen the app has opened (Dexter's), if it has. */
    static void answerYes() {
        Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null intent means the app opened no permission screen, so there is nothing to answer.
        if (next == null) return;
        // The permission screen must be declared in the manifest, or starting it would fail on a
        // device.
        assertNotNull("not in the manifest: " + next, RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0));
        Activity ask = AppRun.start(next);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = org.robolectric.Shadows.shadowOf(ask).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        AppRun.idle();
    }

    /** The fragment with this tag anywhere under the manager. */
    static android.support.v4.app.Fragment find(android.support.v4.app.FragmentManager m, String tag) {
        // Direct lookup first, then a depth-first search through the child managers of added
        // fragments; returns the first match or null.
        if (m.findFragmentByTag(tag) != null) return m.findFragmentByTag(tag);
        for (android.support.v4.app.Fragment f : m.getFragments()) {
            android.support.v4.app.Fragment found = f.isAdded() ? find(f.getChildFragmentManager(), tag) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** A real JPEG in the app's cache folder. */
    static java.io.File photo(String name) throws java.io.IOException {
        // A 40 by 30 image, named after the given name, in the app's cache folder.
        return AppRun.jpeg(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg"), 40, 30);
    }

    /** MediaStore holding these photos, added a second apart in that order. */
    static void gallery(java.io.File... photos) {
        // Dates added go up by one from 1600000000, so for gallery(a, b) a gets 1600000000 and b
        // gets 1600000001.
        for (int i = 0; i < photos.length; i++) AppRun.Photos.add(photos[i], 1600000000L + i);
        // Registers AppRun.Photos as the provider for the MediaStore authority, so gallery queries
        // read these entries.
        org.robolectric.Robolectric.setupContentProvider(AppRun.Photos.class, android.provider.MediaStore.AUTHORITY);
    }

    /** The texts of every row of the journal list. */
    static List<String> rowTexts(Activity a) {
        return AppRun.listTexts(a, R.id.journals);
    }

    /** A journal as an earlier run of the app left it on disk. */
    private static void write(String id, String name, String user) throws Exception {
        // The description is the name plus " notes", and the cover is a JPEG named after the
        // journal id.
        Diary d = new Diary(id);
        d.setName(name);
        d.setDescription(name + " notes");
        d.setUserId(user);
        d.setCoverUri(android.net.Uri.fromFile(photo(id)));
        JournalWriter.INSTANCE.write(RuntimeEnvironment.getApplication(), d, new JournalWriter.Callback() {
            public void onSuccess() {}
            // A failed write fails the test with the writer's message.
            public void onError(String error) { throw new AssertionError(error); }
        });
    }
}
