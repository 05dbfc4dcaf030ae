/*
 * Robolectric tests cover the journal settings reached from the composer. PublishTest's helpers
 * create, publish and open a journal, and settings opens the settings screen through the toolbar's
 * action_settings and waits for the audience row. Each test then checks both the app's screens or
 * files and the replacement server through get. getOrFail turns any exception from get into an
 * AssertionError, so it can run inside the waitFor conditions.
 */
package world.trav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static world.trav.PublishTest.*;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import cc.jalralix.trav.R;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.diary.DiaryFile;
import com.google.android.gms.appinvite.AppInviteInvitation;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Journal settings from the composer: audience, followers, invite, delete. */
@RunWith(RobolectricTestRunner.class)
public class JournalSettingsTest {
    @Test
    public void switchingAPublishedJournalToPrivateHidesItFromOthers() throws Exception {
        AppRun.boot();
        // Bob signs up before Ann, so Ann, signed up last, is the logged-in owner.
        String bob = AppRun.signUp("Bob Ray", "bob@example.com", "secret2");
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Diary d = journal("Alps", me);
        entry(d.getId(), 1, "Day one", "a.jpg");
        AppCompatActivity a = (AppCompatActivity) AppRun.launch();
        String webId = publish(a, "Alps", "Alps 2019", d);
        // A non-empty visitor answer means the published journal is visible to Bob.
        assertNotEquals("[]", get("api/diary/" + webId + "/visitor/" + bob));

        open(a, "Alps 2019");
        settings(a);
        AppRun.clickText(a.getWindow().getDecorView(), a.getString(R.string.audience));
        // Clicking the audience row switches the journal to private, which is awaited as a change
        // file containing "private".
        AppRun.waitFor("setting saved", () -> changeFiles(d).stream().anyMatch(f -> AppRun.text(f).contains("\"private\"")));
        a.onBackPressed();
        AppRun.waitFor("composer", () -> a.findViewById(R.id.composeList) != null);
        // Two backs leave the composer and reach my journals; the server update is awaited
        // together with that list.
        a.onBackPressed();
        AppRun.waitFor("private on the server, back on my journals", () -> getOrFail("api/diary/" + webId + "/visitor/" + bob).equals("[]")
                && AppRun.visibleTexts(a).contains("My journals"));
        // The owner must still see her now private journal.
        assertNotEquals("[]", get("api/diary/" + webId + "/visitor/" + me));
    }

    @Test
    public void followersAreListedByNameAndTheInviteCarriesTheJournalsLink() throws Exception {
        AppRun.boot();
        String bob = AppRun.signUp("Bob Ray", "bob@example.com", "secret2");
        String cy = AppRun.signUp("Cy Poe", "cy@example.com", "secret3");
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Diary d = journal("Alps", me);
        entry(d.getId(), 1, "Day one", "a.jpg");
        AppCompatActivity a = (AppCompatActivity) AppRun.launch();
        String webId = publish(a, "Alps", "Alps 2019", d);
        get("api/m/user/" + bob + "/diary/" + webId + "/follow");
        get("api/m/user/" + cy + "/diary/" + webId + "/follow");

        // Bob and Cy follow through the server before the composer is opened, so the invite screen
        // can list them.
        open(a, "Alps 2019");
        settings(a);
        AppRun.clickText(a.getWindow().getDecorView(), a.getString(R.string.invite));
        AppRun.waitFor("followers", () -> AppRun.visibleTexts(a).contains("Cy Poe"));
        assertTrue(AppRun.visibleTexts(a).contains("Bob Ray"));

        // The fab starts the invite for a result. The wait drains every started-for-result intent
        // and keeps the one with the invite action.
        a.findViewById(R.id.fab).performClick();
        AtomicReference<Intent> invite = new AtomicReference<>();
        AppRun.waitFor("invitation", () -> {
            for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
                if (AppInviteInvitation.ACTION_INVITE.equals(r.intent.getAction())) invite.set(r.intent);
            }
            return invite.get() != null;
        });
        // The deep link carries the server's invite path that DeepLinkRouter handles.
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/journal/" + webId + "/invite_follow",
                invite.get().getParcelableExtra(AppInviteInvitation.EXTRA_DEEP_LINK).toString());
        // (?s) lets the dot match newlines, so the title and then the owner's name may appear
        // anywhere in the HTML.
        assertTrue(invite.get().getStringExtra(AppInviteInvitation.EXTRA_EMAIL_HTML_CONTENT).matches("(?s).*Alps 2019.*Ann Lee.*"));
    }

    @Test
    public void inviteOnAnUnpublishedJournalPublishesFirstAndShowsNoFollowers() throws Exception {
        AppRun.boot();
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Diary d = journal("Alps", me);
        AppCompatActivity a = (AppCompatActivity) AppRun.launch();
        // The journal was never published, so asking for invites must first publish it.
        open(a, "Alps");
        settings(a);
        AppRun.clickText(a.getWindow().getDecorView(), a.getString(R.string.invite));
        AppRun.waitFor("no followers yet", () -> a.findViewById(R.id.text) != null && a.findViewById(R.id.text).isShown()
                && ((TextView) a.findViewById(R.id.text)).getText().toString().equalsIgnoreCase(a.getString(R.string.invite_friends_to_follow)));
        // The server must now hold the journal under its web id with the local name.
        assertEquals("Alps", new org.json.JSONObject(get("api/direct_diary/" + webId(d))).getString("name"));
    }

    @Test
    public void deletingRemovesTheJournalHereAndOnTheServer() throws Exception {
        AppRun.boot();
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        // A second journal stays behind so that my journals has a row to show after the deletion.
        journal("Lakes", me);
        Diary d = journal("Alps", me);
        entry(d.getId(), 1, "Day one", "a.jpg");
        AppCompatActivity a = (AppCompatActivity) AppRun.launch();
        String webId = publish(a, "Alps", "Alps 2019", d);

        open(a, "Alps 2019");
        settings(a);
        AppRun.clickText(a.getWindow().getDecorView(), a.getString(R.string.delete_journal_normal));
        AppRun.clickText(a.getWindow().getDecorView(), a.getString(R.string.yes));
        // the removal note is deleted once the server has answered
        File removal = new File(DiaryFile.getDiaryFolder(a), DiaryFile.buildRemovedDiaryFileName(d.getId()));
        AppRun.waitFor("removed on the server", () -> getOrFail("api/direct_diary/" + webId).equals("[]") && !removal.exists());
        // the list first shows again as it was, then reloaded
        AppRun.waitFor("my journals", () -> AppRun.visibleTexts(a).contains("Lakes") && !AppRun.visibleTexts(a).contains("Alps 2019"));
        assertFalse(a.isFinishing());
        // The local journal file must also be gone.
        assertFalse(DiaryFile.getDiaryFile(a, d.getId()).exists());
    }

    /** The composer's menu: journal settings. */
    static void settings(AppCompatActivity a) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // The settings screen counts as shown once the audience text is visible.
        AppRun.waitFor("settings", () -> AppRun.shownText(a.getWindow().getDecorView(), a.getString(R.string.audience)) != null);
    }

    private static String getOrFail(String api) {
        // Any failure of get, such as the request failing, becomes an AssertionError that the
        // caller's waitFor will see.
        try { return get(api); } catch (Exception e) { throw new AssertionError(e); }
    }
}
