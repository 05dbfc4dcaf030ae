/*
 * Tests two maps with the platform Geocoder replaced by GeocoderService. In the first test, an
 * entry gets its place from a map tap after a search that finds nothing; the FetchAddressIS
 * lookups the place sheet starts are run by hand through runLookup, and the test checks the saved
 * page's place. In the second test, a three-place journal is published and opened, and its map
 * must show one marker per entry plus a single route in date order. A marker tap must scroll the
 * list to that entry, and the map must survive recreation. Both tests build their journal with
 * writeJournal, open it with openJournal, and reach the GoogleMap through mapOf.
 */
package world.trav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.app.AutoUploader;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.entry.EntrySaveTask;
import cc.jalralix.trav.map.FetchAddressIS;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.settings.AppSettings;
import cc.jalralix.trav.util.Util;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import world.trav.activity.main.view.AppMainAct;
import world.trav.activity.map.location.view.NewLocationFragment;
import world.trav.activity.textEditor.view.NewTextEditorFragment;
import world.trav.repo.journal.JournalPublisher;
import world.trav.repo.journal.JournalWriter;

/** An entry's place taken from a map tap, and the journal map with its markers and route. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsTest.GeocoderService.class)
public class MapsTest {
    /**
     * The place comes from the geocoder's answer for the tapped point. Done is refused until that
     * answer arrives, and the sheet closes only afterwards.
     */
    @Test
    public void tappedPlaceBecomesTheEntrysPlaceOnceItsLookupReturns() throws Exception {
        AppRun.boot();
        AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An empty places array makes writeJournal skip every entry, so the journal starts with no
        // pages and the saved entry becomes page 0.
        Diary journal = writeJournal("Kansai", new double[0][]);
        AppCompatActivity main = openJournal("Kansai");
        main.findViewById(R.id.fabAddEntry).performClick();
        AppRun.waitFor("entry screen", () -> main.findViewById(R.id.btnLocation) != null);
        // The entry's own layout is the location button's parent, and its Text and Done buttons
        // are found in it later.
        View entry = (View) main.findViewById(R.id.btnLocation).getParent();
        main.findViewById(R.id.btnLocation).performClick();
        AppRun.idle();
        NewLocationFragment sheet = find(main.getSupportFragmentManager(), NewLocationFragment.class);
        View v = sheet.getView();

        // a place the geocoder doesn't know is reported
        v.findViewById(R.id.btnSearch).performClick();
        EditText search = v.findViewById(R.id.edtPlace);
        search.setText("atlantis");
        // Masking the IME options with IME_MASK_ACTION yields the action id the keyboard's action
        // key would send.
        search.onEditorAction(search.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION); // the keyboard's action key
        // The shadowed getFromLocationName returns an empty list for any name, hence the toast.
        runLookup();
        assertEquals("No result found", ShadowToast.getTextOfLatestToast());

        // a tap on the map marks the spot and looks it up; Done waits for the answer
        GoogleMap map = mapOf(main);
        map.getOnMapClickListener().onMapClick(new LatLng(35.0116, 135.7681));
        AppRun.idle();
        assertEquals(new LatLng(35.0116, 135.7681), map.getMarkers().get(0).getPosition());
        v.findViewById(R.id.btnDone).performClick();
        AppRun.idle();
        // The tap's lookup has been started but not yet run, so Done only warns and the sheet
        // stays added.
        assertEquals("Please wait while searching in progress", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isAdded());
        runLookup();
        v.findViewById(R.id.btnDone).performClick();
        AppRun.idle();
        assertFalse(sheet.isAdded());

        entry.findViewById(R.id.btnText).performClick();
        AppRun.idle();
        View editor = find(main.getSupportFragmentManager(), NewTextEditorFragment.class).getView();
        ((EditText) editor.findViewById(R.id.editText)).setText("Temples all day");
        editor.findViewById(R.id.btnDone).performClick();
        AppRun.idle();
        entry.findViewById(R.id.btnDone).performClick();
        // The entry save finishes off the main thread, so the journal is re-read until it has its
        // one page.
        AppRun.waitFor("entry saved", () -> AppRun.readJournal(journal.getId()).getPageCount() == 1);
        Location place = AppRun.readJournal(journal.getId()).getPage(0).getLocation();
        // The place name is the admin area the shadow geocoder returns. The coordinates are
        // compared to the tap within 1e-9.
        assertEquals("Kyoto Prefecture", place.name);
        assertEquals(35.0116, place.lat, 1e-9);
        assertEquals(135.7681, place.lng, 1e-9);
    }

    /**
     * Publishes a journal with three dated, placed entries and checks the map built from it. There
     * must be one marker and one route point per entry, both in date order and at the same
     * positions.
     */
    @Test
    public void mapOfJournalWithThreePlacedEntriesHasThreeMarkersAndRoute() throws Exception {
        AppRun.boot();
        AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        double[][] places = {{35.0116, 135.7681}, {34.6937, 135.5023}, {34.3853, 132.4553}};
        Diary journal = writeJournal("Kansai", places);
        AtomicReference<AutoUploader.UploadStatus> published = new AtomicReference<>();
        JournalPublisher.INSTANCE.publish(RuntimeEnvironment.getApplication(), journal, AppSettings.getInstance(RuntimeEnvironment.getApplication()), new JournalPublisher.Callback() {
            @Override public void onComplete(AutoUploader.UploadStatus status) { published.set(status); }
            @Override public void waitForSchedulerToReady() {}
        });
        // published.get() is read right after publish returns, so the callback must have run by
        // then. Otherwise this line throws on null.
        assertEquals(1, published.get().status);
        AppCompatActivity main = openJournal("Kansai");
        // composing a published journal listens to its messages (the server's first journal is 1)
        AppRun.waitFor("diary topic", () -> FirebaseMessaging.getInstance().getSubscribedTopics().contains(App.Companion.getPRODUCT_FAVOR() + "_diary1"));

        main.findViewById(R.id.fabMap).performClick();
        AppRun.idle();
        GoogleMap map = mapOf(main);
        AppRun.waitFor("route", () -> !map.getPolylines().isEmpty());
        List<Marker> markers = map.getMarkers();
        assertEquals(3, markers.size());
        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        // Entries were saved in the order 1, 0, 2 but are dated start plus i days. The route must
        // still list places 0, 1 and 2 in that order.
        List<LatLng> route = lines.get(0).getPoints();
        assertEquals(3, route.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(places[i][0], route.get(i).latitude, 1e-9);
            assertEquals(places[i][1], route.get(i).longitude, 1e-9);
            assertEquals(route.get(i), markers.get(i).getPosition());
        }

        // a tap on the second entry's marker closes the map and brings that entry to the top of the list
        map.getOnMarkerClickListener().onMarkerClick(markers.get(1));
        AppRun.waitFor("map closed", () -> main.getSupportFragmentManager().findFragmentByTag("mapFragment") == null);
        RecyclerView list = main.findViewById(R.id.composeList);
        View top = list.getLayoutManager().findViewByPosition(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // Tapping marker 1 must bring the entry whose text is "day 1" to the first visible row.
        assertNotNull(AppRun.shownText(top, "day 1"));

        // turning the phone while the map is open recreates the screen without a crash
        main.findViewById(R.id.fabMap).performClick();
        AppRun.idle();
        main.recreate();
        AppRun.idle();
    }

    /** The platform's geocoder as its service would answer: no place of that name, and a region for any spot on the map. */
    @Implements(Geocoder.class)
    public static class GeocoderService {
        /**
         * Any name and any max give an empty list.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return Collections.emptyList();
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address region = new Address(Locale.getDefault());
            region.setAdminArea("Kyoto Prefecture");
            region.setLatitude(lat);
            region.setLongitude(lng);
            return Collections.singletonList(region);
        }
    }

    /** Runs the geocoding service that the place sheet started, as Android would. */
    private static void runLookup() {
        // Drains started services until it reaches a FetchAddressIS start, dropping every earlier
        // one. An intent with no component compares as null and never matches. One such start must
        // be queued, because an empty queue gives a null intent here.
        Intent lookup;
        do {
            lookup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!FetchAddressIS.class.getName().equals(lookup.getComponent() == null ? null : lookup.getComponent().getClassName()));
        // Runs the service's intent handling on the test thread, then idles so its reply reaches
        // the sheet.
        Robolectric.buildIntentService(FetchAddressIS.class, lookup).create().handleIntent();
        AppRun.idle();
    }

    /** Launches the app logged in and opens the named journal from the journal list, as the user taps it. */
    private static AppCompatActivity openJournal(String name) {
        // The launch must land on AppMainAct, which requires a signed-in user. The journal row is
        // tapped only once its name is shown.
        AppCompatActivity main = (AppCompatActivity) AppRun.launch();
        assertEquals(AppMainAct.class, main.getClass());
        AppRun.waitFor("journal row", () -> AppRun.shownText(main.getWindow().getDecorView(), name) != null);
        AppRun.clickText(main.getWindow().getDecorView(), name);
        // Both checks are needed: the list view can exist before its adapter is set.
        AppRun.waitFor("compose", () -> main.findViewById(R.id.composeList) != null
                && ((RecyclerView) main.findViewById(R.id.composeList)).getAdapter() != null);
        return main;
    }

    /** The map the open map sheet draws on. */
    private static GoogleMap mapOf(AppCompatActivity main) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        AppRun.waitFor("map", () -> map.get() != null);
        return map.get();
    }

    /** A journal as the app writes it: created as NewJournalViewModel does, then entries saved by EntrySaveTask, a day apart, each with a place and a text. */
    private static Diary writeJournal(String name, double[][] places) throws Exception {
        // The cover is an 8 by 8 PNG in the cache directory. The journal is public, described as
        // "Three cities", and owned by the signed-up profile's id.
        Context app = RuntimeEnvironment.getApplication();
        File cover = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Diary journal = Diary.createJournal(name);
        journal.setDescription("Three cities");
        journal.setCreationDate(Date.newDate(new java.util.Date()));
        journal.setStatus("public");
        journal.setCoverUri(Util.Uri.getUri(cover.getPath()));
        journal.setUserId(UserProfile.getInstance(app).getId());
        AtomicReference<String> error = new AtomicReference<>();
        JournalWriter.INSTANCE.write(app, journal, new JournalWriter.Callback() {
            @Override public void onSuccess() {}
            @Override public void onError(String e) { error.set(e); }
        });
        // Only an onError call made before write returned is caught by this check.
        assertEquals(null, error.get());
        // A day is 86,400,000 milliseconds. Entry i is dated 10 minus i days ago, so entries 0, 1
        // and 2 fall 10, 9 and 8 days back.
        long day = 86400000L, start = System.currentTimeMillis() - 10 * day;
        // saved out of order; the journal keeps its entries by date
        for (int i : new int[] {1, 0, 2}) {
            // Indexes beyond the given places are skipped. Three places write all three entries,
            // and none writes nothing.
            if (i >= places.length) continue;
            Page page = Page.newInstance(i);
            page.setCreationDate(Date.newDate(new java.util.Date(start + i * day)));
            page.setLocation(Location.newLocation(places[i][0], places[i][1], "Place " + i));
            page.addItem("day " + i);
            page.setDiaryId(journal.getId());
            Bundle extra = new Bundle();
            extra.putParcelable(EntrySaveTask.DIARY, journal);
            ArrayList<Page> pages = new ArrayList<>();
            pages.add(page);
            extra.putParcelableArrayList(EntrySaveTask.PAGES, pages);
            // AsyncTask.get blocks until each save completes, so the journal is complete when this
            // method returns.
            new EntrySaveTask(app).execute(AppAsyncTask.Param.newInstance(1, extra, (c, ok, d) -> { })).get();
        }
        return journal;
    }

    /**
     * Depth-first search through fragments and their child managers, descending only into added
     * fragments. Returns the first instance of the type, or null.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

}
