package world.trav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.entry.EntrySaveTask;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import world.trav.activity.main.view.AppMainAct;
import world.trav.activity.map.journalMap.view.MapFragment;
import world.trav.repo.journal.JournalWriter;

/** J16: the journal map opened from compose shows a marker per placed entry and the route through them in entry order. */
@RunWith(RobolectricTestRunner.class)
public class JournalMapTest {
    @Test
    public void mapOfJournalWithThreePlacedEntriesHasThreeMarkersAndRoute() throws Exception {
        AppRun.boot();
        AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        double[][] places = {{35.0116, 135.7681}, {34.6937, 135.5023}, {34.3853, 132.4553}};
        writeJournal("Kansai", places);

        AppCompatActivity main = (AppCompatActivity) AppRun.launch();
        assertEquals(AppMainAct.class, main.getClass());
        AppRun.waitFor("journal row", () -> withText(main.getWindow().getDecorView(), "Kansai") != null);
        View row = withText(main.getWindow().getDecorView(), "Kansai");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        AppRun.waitFor("compose", () -> main.findViewById(R.id.fabMap) != null && main.findViewById(R.id.composeList) != null
                && ((RecyclerView) main.findViewById(R.id.composeList)).getAdapter() != null);
        main.findViewById(R.id.fabMap).performClick();
        AppRun.idle();
        MapFragment sheet = (MapFragment) main.getSupportFragmentManager().findFragmentByTag("mapFragment");
        assertNotNull(sheet);
        SupportMapFragment mapView = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        mapView.getMapAsync(map::set);
        AppRun.waitFor("markers", () -> map.get() != null && !map.get().getPolylines().isEmpty());

        List<Marker> markers = map.get().getMarkers();
        assertEquals(3, markers.size());
        List<Polyline> lines = map.get().getPolylines();
        assertEquals(1, lines.size());
        List<LatLng> route = lines.get(0).getPoints();
        assertEquals(3, route.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(places[i][0], route.get(i).latitude, 1e-9);
            assertEquals(places[i][1], route.get(i).longitude, 1e-9);
            assertEquals(route.get(i), markers.get(i).getPosition());
        }

        // a tap on the second entry's marker closes the map and brings that entry to the top of the list
        map.get().getOnMarkerClickListener().onMarkerClick(markers.get(1));
        AppRun.waitFor("map closed", () -> main.getSupportFragmentManager().findFragmentByTag("mapFragment") == null);
        RecyclerView list = main.findViewById(R.id.composeList);
        View top = list.getLayoutManager().findViewByPosition(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertNotNull(withText(top, "day 1"));
    }

    /** A journal as the app writes it: created by JournalWriter, then three entries saved by EntrySaveTask, a day apart, each with a place and a text. */
    private static void writeJournal(String name, double[][] places) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cover = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // as NewJournalViewModel.create makes it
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
        assertEquals(null, error.get());
        long day = 86400000L, start = System.currentTimeMillis() - 10 * day;
        // saved out of order; the journal keeps its entries by date
        for (int i : new int[] {1, 0, 2}) {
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
            new EntrySaveTask(app).execute(AppAsyncTask.Param.newInstance(1, extra, (c, ok, d) -> { })).get();
        }
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
