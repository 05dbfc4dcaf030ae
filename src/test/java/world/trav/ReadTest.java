/*
 * Signs in as a second user and reads a journal another user published, checking share, love,
 * follow and the photo viewer in the current reader, and comments in the older reader. Journals
 * come from ExploreTest.publishAs and are shown through the explore tab; server state is read back
 * by plain GETs on per-user and per-item endpoints. Network loss is simulated by swapping the
 * active network in the shadow connectivity manager and later putting it back.
 */
package world.trav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import cc.jalralix.trav.R;
import cc.jalralix.trav.explore.diary.MobileDiaryJson;
import cc.jalralix.trav.explore.diary.ViewJournalAct;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.profile.JournalActionCache;
import com.google.gson.Gson;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import world.trav.activity.imageViewer.ImageViewerAct;
import world.trav.activity.main.view.AppMainAct;

/** Reading another user's journal: from explore (ReadFragment), love, follow, photos; comments in the older reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ReadTest {
    @Test
    public void readFromExploreFailedLoveRollsBackLoveFollowAndPhotoViewer() throws Exception {
        AppRun.boot();
        String jid = ExploreTest.publishAs("Ann Lee", "ann@example.com", "Alpine trail", "public", "Snow at dawn", "Lake walk");
        String me = AppRun.signUp("Cat Poe", "cat@example.com", "secret1");
        // The reader's own view of the journal, whose love_status and follow_status endpoints hold
        // the server's side of each action.
        String my = "api/m/user/" + me + "/diary/" + jid;

        Activity main = openJournal();
        ExploreTest.shows(main, "Alpine trail", "Ann Lee", "Snow at dawn", "Lake walk");
        main.findViewById(R.id.shareView).performClick();
        // The share tap starts a chooser, and the ACTION_SEND intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the journal's web address on the local server.
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/diary/" + jid, send.getStringExtra(Intent.EXTRA_TEXT));
        // Offline, love fails and is rolled back (the icon and the cached state, so the next tap loves again)
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so it can be put back once the offline tap is done.
        NetworkInfo on = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // This love is sent while the shadow reports a disconnected Wi-Fi network.
        main.findViewById(R.id.loveView).performClick();
        // the cache too: a late answer to the status load also turns the icon white
        AppRun.waitFor("love rolled back", () -> shownIcon(main, R.id.loveView) == R.drawable.ic_favorite_white_24px
                && !JournalActionCache.getInstance(main).getLoveDiary(jid));
        // Back online, the next love tap has to reach the server.
        shadowOf(cm).setActiveNetworkInfo(on);

        main.findViewById(R.id.loveView).performClick();
        main.findViewById(R.id.followView).performClick();
        // Both statuses must read 1 on the server before the wait ends.
        AppRun.waitFor("love and follow on the server", () -> get(my + "/love_status").contains("\"love_status\":1") && get(my + "/follow_status").contains("\"follow_status\":1"));
        // Following also subscribes to the journal's follow topic.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().toString().contains("follow_diary" + jid));

        // A fresh open has to load love and follow from the server rather than from the first
        // screen's state.
        Activity again = openJournal();
        ExploreTest.shows(again, "Snow at dawn");
        AppRun.waitFor("loved and followed after reopening", () -> shownIcon(again, R.id.loveView) == R.drawable.ic_favorite_primarycolor_24px
                && shownIcon(again, R.id.followView) == R.drawable.ic_rss_feed_primarycolor_24px);

        // The second page's photo opens the viewer at that photo
        List<View> photos = new ArrayList<>();
        // Only shown image views are collected, one photo for each of the two pages.
        find(again.getWindow().getDecorView(), R.id.imageView, photos);
        assertEquals(2, photos.size());
        photos.get(1).performClick();
        Intent viewer = shadowOf(again).getNextStartedActivity();
        assertEquals(ImageViewerAct.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets every photo path of the journal, not only the tapped one.
        String[] paths = viewer.getStringArrayExtra("imagePaths");
        assertEquals(2, paths.length);
        assertTrue(paths[1], paths[1].contains("_1.jpg"));
        Activity shown = AppRun.start(viewer);
        // The viewer's pager opens at index 1, the photo that was tapped.
        assertEquals(1, ((ViewPager) shown.findViewById(R.id.vp)).getCurrentItem());
    }

    /** The older reader (reached from a traveller's journals) posts a comment on an item; the server lists it and the item's comments show it. */
    @Test
    public void commentPostedOnItemIsListed() throws Exception {
        AppRun.boot();
        String jid = ExploreTest.publishAs("Ann Lee", "ann@example.com", "Alpine trail", "public", "Snow at dawn");
        AppRun.signUp("Cat Poe", "cat@example.com", "secret1");
        // The older reader is given the journal as parsed from the v2 API, under the app's diary
        // extra key.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ViewJournalAct.class)
                .putExtra(App.Companion.getDIARY(), new Gson().fromJson(get("api/v2/diary/" + jid), DiaryJson.class));
        Activity read = AppRun.start(open);
        ExploreTest.shows(read, "Snow at dawn");
        // a love on the cover row counts at once
        java.util.function.Supplier<View> cover = () -> ((ViewGroup) read.findViewById(R.id.page_list)).getChildAt(0);
        // The love view gets its click listener only after the love status has loaded, so tapping
        // earlier would do nothing.
        AppRun.waitFor("love status", () -> cover.get().findViewById(R.id.loveView).hasOnClickListeners());
        cover.get().findViewById(R.id.loveView).performClick();
        AppRun.waitFor("love counted", () -> "1".equals(((TextView) cover.get().findViewById(R.id.loveCountView)).getText().toString()));
        Dialog sheet = itemMenu(read, "Snow at dawn");
        ((EditText) sheet.findViewById(R.id.etComment)).setText("Lovely light");
        sheet.findViewById(R.id.sendView).performClick();
        // The comment endpoint is built from the ids of the first page and its first item, the
        // text the comment was posted on.
        MobileDiaryJson.Page page = new Gson().fromJson(get("api/diary/" + jid), MobileDiaryJson.class).pages[0];
        String comments = "api/m/diary/" + jid + "/page/" + page.id + "/item/" + page.items[0].id + "/comment";
        AppRun.waitFor("comment on the server", () -> get(comments).contains("Lovely light"));
        sheet.dismiss();
        // A new sheet loads the comments again, so the posted one must come back from the server.
        Dialog again = itemMenu(read, "Snow at dawn");
        AppRun.waitFor("comment listed", () -> AppRun.shownText(again.getWindow().getDecorView(), "Lovely light") != null);
    }

    private static Dialog itemMenu(Activity a, String text) {
        // The sheet is the latest dialog shown after tapping the item's text.
        AppRun.clickText(a.getWindow().getDecorView(), text);
        return ShadowDialog.getLatestDialog();
    }

    /** Launches the app, opens explore and taps the journal "Alpine trail". */
    private static Activity openJournal() {
        Activity main = AppRun.launch();
        // The main screen, rather than the login screen, is what a signed-in launch shows.
        assertEquals(AppMainAct.class, main.getClass());
        shadowOf(main).clickMenuItem(R.id.menu_explore);
        ExploreTest.shows(main, "Alpine trail");
        AppRun.clickText(main.getWindow().getDecorView(), "Alpine trail");
        return main;
    }

    /**
     * Depth-first walk that adds every shown view with the id, in layout order.
     */
    static void find(View v, int id, List<View> into) {
        if (v.getId() == id && v.isShown()) into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, into);
        }
    }

    private static int shownIcon(Activity a, int id) {
        // The shadow drawable records the resource it was made from, which tells which icon is
        // shown.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** What the server answers to a GET of `api`. */
    static String get(String api) {
        // Any failure, including an empty body where next() throws, is turned into an
        // AssertionError so the method can run inside waitFor lambdas without checked exceptions.
        try (InputStream in = new URL("http://127.0.0.1:" + AppRun.PORT + "/" + api).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
