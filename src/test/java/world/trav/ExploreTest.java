package world.trav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AutoUploader;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.page.ChangeObserver;
import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.page.PageWriter;
import cc.jalralix.trav.pageList.WebDiary;
import cc.jalralix.trav.settings.AppSettings;
import com.google.gson.Gson;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import world.trav.activity.explore.v2.viewModel.ExploreViewModel;
import world.trav.activity.main.view.AppMainAct;
import world.trav.repo.journal.JournalPublisher;
import world.trav.repo.journal.JournalWriter;

/** Explore (AppMainAct menu_explore -> ExploreFragment v2): the public journals of others, the cache, the error screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ExploreTest {
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Without network and cache explore shows the error screen; retry with the network back lists
     * both users' public journals with their counts; with the network gone again and the server
     * emptied, a new explore shows the cached list.
     */
    @Test
    public void exploreListsPublicJournalsFallsBackToCacheAndRetries() throws Exception {
        server.ReplacementServer srv = AppRun.boot();
        publishAs("Ann Lee", "ann@example.com", "Alpine trail", "public", "Snow at dawn", "Lake walk");
        publishAs("Bob Roy", "bob@example.com", "Coast road", "public", "Fish market");
        AppRun.signUp("Cat Poe", "cat@example.com", "secret1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager net = shadowOf(cm);
        NetworkInfo on = cm.getActiveNetworkInfo();
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);

        net.setActiveNetworkInfo(off);
        Activity main = openExplore();
        AppRun.waitFor("error screen", () -> main.findViewById(R.id.retry) != null && main.findViewById(R.id.retry).isShown());
        net.setActiveNetworkInfo(on);
        main.findViewById(R.id.retry).performClick();
        shows(main, "Alpine trail", "Coast road");
        assertTrue(AppRun.visibleTexts(main).containsAll(List.of("Ann Lee", "Bob Roy", "2 days", "2 places", "2 photos", "1 day", "1 place", "1 photo")));

        net.setActiveNetworkInfo(off);
        srv.reset();
        Activity again = openExplore();
        shows(again, "Alpine trail", "Coast road", "2 photos");
    }

    /**
     * Online, explore lists every public journal; the toolbar's actions then switch between explore
     * and my journals, each screen shown alone, and back returns to the one before.
     */
    @Test
    public void exploreListsEveryJournalAndSwitchesWithMyJournals() throws Exception {
        AppRun.boot();
        publishAs("Ann Lee", "ann@example.com", "Alpine trail", "public", "Snow at dawn");
        String ann = cc.jalralix.trav.profile.UserProfile.getInstance().getId();
        publishAs("Bob Roy", "bob@example.com", "Coast road", "public", "Fish market");
        String bob = cc.jalralix.trav.profile.UserProfile.getInstance().getId();
        AppRun.signUp("Cat Poe", "cat@example.com", "secret1");
        Activity main = openExplore();
        shows(main, "Alpine trail", "Coast road");
        assertFalse(AppRun.visibleTexts(main).contains("Cat Poe"));

        // both authors rename themselves elsewhere; a swipe refresh rebinds the rows with the new names
        for (String[] user : new String[][] {{ann, "Ann+Fox"}, {bob, "Bob+Fox"}}) {
            java.net.HttpURLConnection rename = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + AppRun.PORT + "/api/m/user/" + user[0]).openConnection();
            rename.setDoOutput(true);
            rename.getOutputStream().write(("name=" + user[1]).getBytes("UTF-8"));
            assertEquals(200, rename.getResponseCode());
        }
        android.support.v4.widget.SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        java.lang.reflect.Field listener = swipe.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shows(main, "Ann Fox", "Bob Fox");

        shadowOf(main).clickMenuItem(R.id.menu_personal);
        shows(main, "Cat Poe");
        assertFalse(AppRun.visibleTexts(main).contains("Alpine trail"));
        shadowOf(main).clickMenuItem(R.id.menu_explore);
        shows(main, "Alpine trail", "Coast road");
        assertFalse(AppRun.visibleTexts(main).contains("Cat Poe"));
        main.onBackPressed();
        shows(main, "Cat Poe");
        assertFalse(AppRun.visibleTexts(main).contains("Alpine trail"));

        // the list shows what the cache last handed on, so a load hands it on as each journal arrives
        ExploreViewModel model = new ExploreViewModel(RuntimeEnvironment.getApplication());
        List<Integer> shown = new java.util.ArrayList<>();
        model.getCache().observeForever(js -> shown.add(js.size()));
        model.loadJournals();
        AppRun.waitFor("both journals handed on", () -> shown.contains(2));
    }

    /** Waits (letting frames run, so lists lay out their rows) until the activity shows all the texts. */
    static void shows(Activity a, String... texts) {
        try {
            AppRun.waitFor(String.join(", ", texts), () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return AppRun.visibleTexts(a).containsAll(List.of(texts));
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " in " + AppRun.visibleTexts(a));
        }
    }

    private static Activity openExplore() {
        Activity main = AppRun.launch();
        assertEquals(AppMainAct.class, main.getClass());
        shadowOf(main).clickMenuItem(R.id.menu_explore);
        AppRun.idle();
        return main;
    }

    /**
     * Signs `name` up (the app is then logged in as them), writes a journal of one page per text
     * (a text, a photo and a place each, a day apart) with the app's writers and publishes it with
     * JournalPublisher. Returns the server's journal id.
     */
    static String publishAs(String name, String email, String title, String status, String... texts) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String me = AppRun.signUp(name, email, "secret1");
        Diary d = new Diary(String.valueOf(100000000000L + Math.abs(email.hashCode()) % 899999999999L));
        d.setTemplate("journal");
        d.setName(title);
        d.setDescription(title + " notes");
        d.setUserId(me);
        d.setStatus(status);
        d.setCreationDate(new Date());
        ChangeObserver changes = new ChangeObserver((ok, reason) -> assertTrue(reason, ok));
        for (int i = 0; i < texts.length; i++) {
            Page p = Page.newInstance(i);
            p.setDiaryId(d.getId());
            p.setCreationDate(new Date(System.currentTimeMillis() - (texts.length - i) * DAY), changes);
            p.setLocation(Location.newLocation(46 + i, 7 + i, texts[i] + " spot"), changes);
            p.addItem(texts[i], changes);
            Thread.sleep(3);
            p.addItem(new Uri[] {photo(app, d.getId() + "_" + i)}, changes);
            Thread.sleep(3);
            d.addPage(p);
            assertTrue(PageWriter.writePage(p, app));
        }
        d.setCoverUri(photo(app, d.getId() + "_cover"));
        JournalWriter.INSTANCE.write(app, d, new JournalWriter.Callback() {
            public void onSuccess() {}
            public void onError(String error) { throw new AssertionError(error); }
        });
        AtomicReference<AutoUploader.UploadStatus> done = new AtomicReference<>();
        Thread t = new Thread(() -> JournalPublisher.INSTANCE.publish(app, d, AppSettings.getInstance(app), new JournalPublisher.Callback() {
            public void onComplete(AutoUploader.UploadStatus s) { done.set(s); }
            public void waitForSchedulerToReady() {}
        }));
        t.start();
        t.join(20000);
        assertEquals(AutoUploader.UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR, done.get().status);
        try (FileReader r = new FileReader(DiaryFile.getWebDiaryFile(app, d.getId()))) {
            return new Gson().fromJson(r, WebDiary.class).diaryId;
        }
    }

    private static Uri photo(Context app, String name) throws Exception {
        return Uri.fromFile(AppRun.jpeg(new File(app.getCacheDir(), name + ".jpg"), 40, 30));
    }
}
