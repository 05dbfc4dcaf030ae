package world.trav;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cc.jalralix.trav.R;
import cc.jalralix.trav.diary.Diary;
import java.util.ArrayList;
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
        AppRun.boot();
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        write("190301100000", "Old trip", me);
        write("200301100000", "New trip", me);
        write("210301100000", "Not mine", "someone-else");
        // The account's photo is on the server (set from another device), not on this one
        android.os.Bundle b = new android.os.Bundle();
        b.putString(cc.jalralix.trav.profile.ProfileImageUploader.USER_ID, me);
        b.putString(cc.jalralix.trav.profile.ProfileImageUploader.PROFILE_IMAGE, photo("me").getPath());
        assertEquals(1, new cc.jalralix.trav.profile.ProfileImageUploader(RuntimeEnvironment.getApplication())
                .execute(cc.jalralix.trav.app.AppAsyncTask.Param.newInstance(1, b, (c, ok, d) -> { })).get().data.getInt("taskStatus"));
        cc.jalralix.trav.profile.UserProfile profile = cc.jalralix.trav.profile.UserProfile.getInstance(RuntimeEnvironment.getApplication());
        assertNull(profile.getLocalProfileImage());
        Activity screen = AppRun.launch();
        assertEquals(AppMainAct.class, screen.getClass());
        AppRun.waitFor("journal rows", () -> rowTexts(screen).contains("Old trip"));
        List<String> rows = rowTexts(screen);
        assertEquals("Ann Lee", rows.get(0));
        assertTrue(rows.indexOf("New trip") < rows.indexOf("Old trip"));
        assertFalse(rows.contains("Not mine"));
        AppRun.waitFor("the profile photo downloaded", () -> profile.getLocalProfileImage() != null && new java.io.File(profile.getLocalProfileImage()).length() > 0);
    }

    @Test
    public void newJournalWithCoverTitleDescriptionAndAudienceIsWrittenAndListed() throws Exception {
        Activity screen = startWithGallery();
        openNewJournal(screen);
        click(screen.findViewById(R.id.cover));
        pickPhotos(screen, "coverGalleryFragment", 1);
        type(screen, R.id.journalTitle, "Alps 2020");
        type(screen, R.id.journalDescription, "Two weeks walking");
        click(screen.findViewById(R.id.audience));
        click(screen.findViewById(R.id.fab));
        java.io.File folder = new java.io.File(screen.getExternalFilesDir(null), "diary");
        AppRun.waitFor("the journal's file", () -> folder.list((d, n) -> n.startsWith("diary.")).length == 1);
        String id = folder.list((d, n) -> n.startsWith("diary."))[0].replace("diary.", "").replace(".json", "");
        Diary written = cc.jalralix.trav.diary.DiariesReader.loadDiary(screen, new java.io.File(folder, "diary." + id + ".json"));
        assertEquals("Alps 2020", written.getName());
        assertEquals("Two weeks walking", written.getDescription());
        assertEquals("public", written.getStatus());
        assertTrue(written.getCoverUri().getPath().endsWith("b.jpg"));
        assertTrue(new java.io.File(folder, "change." + id).list().length > 0);
        AppRun.waitFor("the composer", () -> AppRun.visibleTexts(screen).contains("Alps 2020"));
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
        assertEquals(screen.getString(R.string.fill_in_all_to_proceed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        AppRun.idle();
        assertEquals(0, new java.io.File(screen.getExternalFilesDir(null), "diary").list((d, n) -> n.startsWith("diary.")).length);
        assertNotNull(screen.findViewById(R.id.journalDescription));
    }

    /** Logged in, READ_EXTERNAL_STORAGE granted, a MediaStore holding a.jpg and b.jpg; returns the start screen. */
    static Activity startWithGallery() throws Exception {
        AppRun.boot();
        AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Media.files = new java.io.File[] {photo("a"), photo("b")};
        org.robolectric.Robolectric.setupContentProvider(Media.class, android.provider.MediaStore.AUTHORITY);
        Activity screen = AppRun.launch();
        AppRun.waitFor("the journal list", () -> !rowTexts(screen).isEmpty());
        return screen;
    }

    private static void openNewJournal(Activity screen) {
        rowTexts(screen);
        click(screen.findViewById(R.id.addJournal));
        AppRun.waitFor("the new journal screen", () -> screen.findViewById(R.id.journalTitle) != null);
    }

    static void click(View v) {
        assertNotNull(v);
        v.performClick();
        AppRun.idle();
    }

    private static void type(Activity screen, int layout, String text) {
        ((android.support.design.widget.TextInputLayout) screen.findViewById(layout)).getEditText().setText(text);
    }

    /** Answers the app's permission request (Dexter's screen), then picks the newest n photos in the gallery sheet and taps done. */
    static void pickPhotos(Activity screen, String sheetTag, int n) {
        Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) AppRun.start(next);
        android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment) find(((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager(), sheetTag);
        assertNotNull("no sheet " + sheetTag, sheet);
        AppRun.waitFor("the photo grid", () -> sheet.getView().findViewById(R.id.recyclerView) != null);
        RecyclerView grid = sheet.getView().findViewById(R.id.recyclerView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        for (int i = 0, picked = 0; i < grid.getChildCount() && picked < n; i++) {
            View image = grid.getChildAt(i).findViewById(R.id.img_queue);
            if (image != null) { click(image); picked++; }
        }
        click(sheet.getView().findViewById(R.id.btnDone));
    }

    /** The fragment with this tag anywhere under the manager. */
    static android.support.v4.app.Fragment find(android.support.v4.app.FragmentManager m, String tag) {
        if (m.findFragmentByTag(tag) != null) return m.findFragmentByTag(tag);
        for (android.support.v4.app.Fragment f : m.getFragments()) {
            android.support.v4.app.Fragment found = f.isAdded() ? find(f.getChildFragmentManager(), tag) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** MediaStore's images as the app queries them: the given files, added in that order. */
    public static class Media extends android.content.ContentProvider {
        static java.io.File[] files;
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            for (int i = 0; i < files.length; i++) {
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    row[k] = projection[k].equals("_data") ? files[i].getPath() : projection[k].equals("_id") ? (Object) (i + 1) : (Object) (1600000000L + i);
                }
                c.addRow(row);
            }
            return c;
        }
        @Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The texts of every row of the journal list, laid out tall enough to hold them all. */
    static List<String> rowTexts(Activity a) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.journals);
        if (list == null) return texts;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        collect(list, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /** A real JPEG in the app's cache folder. */
    static java.io.File photo(String name) throws java.io.IOException {
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** A journal as an earlier run of the app left it on disk. */
    private static void write(String id, String name, String user) throws Exception {
        new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "diary").mkdirs();
        Diary d = new Diary(id);
        d.setName(name);
        d.setDescription(name + " notes");
        d.setUserId(user);
        d.setCoverUri(android.net.Uri.fromFile(photo(id)));
        JournalWriter.INSTANCE.write(RuntimeEnvironment.getApplication(), d, new JournalWriter.Callback() {
            public void onSuccess() {}
            public void onError(String error) { throw new AssertionError(error); }
        });
    }
}
