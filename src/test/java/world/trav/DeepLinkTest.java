/*
 * Robolectric tests open server links as VIEW intents routed by DeepLinkRouter. view builds the
 * link on the replacement server's port and asserts that the manifest resolves it to the router.
 * open starts the router, drops any activities it starts before the expected class, and follows
 * into that one. Each test publishes a journal as one user with ExploreTest.publishAs. It then
 * signs up a second user, or deletes the stored profile to be logged out, and checks both the
 * screens and the server state through ReadTest.get. Which screen the router picks depends on
 * whether a profile is stored.
 */
package world.trav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import cc.jalralix.trav.R;
import cc.jalralix.trav.explore.diary.ViewJournalAct;
import cc.jalralix.trav.login.LoginAct;
import cc.jalralix.trav.traveller.TravellerDeepLinkAct;
import cc.jalralix.trav.traveller.TravellerAct;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import world.trav.activity.DeepLinkRouter;
import world.trav.activity.deeplink.InviteReadJournalAct;
import world.trav.activity.deeplink.PreLoginInviteReadJournalAct;
import world.trav.activity.preLogin.PreLoginAct;

/** Links opened through DeepLinkRouter: journal invites (logged in and out), traveller pages (logged in and out), unknown paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DeepLinkTest {
    @Test
    public void inviteLinkLoggedInShowsPrivateJournalAndFollowsPrivately() throws Exception {
        // Ann publishes a private journal; signing up Cat afterwards makes Cat the logged-in
        // reader of the invite.
        AppRun.boot();
        String jid = ExploreTest.publishAs("Ann Lee", "ann@example.com", "Secret cove", "private", "Hidden beach", "Cliff path");
        String me = AppRun.signUp("Cat Poe", "cat@example.com", "secret1");
        Activity reader = open("/journal/" + jid + "/invite_follow", InviteReadJournalAct.class);
        ExploreTest.shows(reader, "Secret cove", "Hidden beach", "Cliff path");
        // Polled until Cat's id appears in the server's private follower list for this journal.
        AppRun.waitFor("private follower", () -> ReadTest.get("api/m/diary/" + jid + "/private_follower").contains("\"id\":\"" + me + "\""));
    }

    @Test
    public void inviteLinkLoggedOutShowsFirstPageAndLoginButtonLeadsToLogin() throws Exception {
        AppRun.boot();
        String jid = ExploreTest.publishAs("Ann Lee", "ann@example.com", "Secret cove", "private", "Hidden beach", "Cliff path");
        // Deleting the profile leaves the app logged out, so the router must pick the pre-login
        // invite screen.
        cc.jalralix.trav.profile.UserProfile.getInstance(RuntimeEnvironment.getApplication()).delete();
        Activity reader = open("/journal/" + jid + "/invite_follow", PreLoginInviteReadJournalAct.class);
        ExploreTest.shows(reader, "Secret cove", "Hidden beach");
        // Logged out, only the first page is shown; the second page's text must be absent.
        assertFalse(AppRun.visibleTexts(reader).contains("Cliff path"));
        reader.findViewById(R.id.btnLogin).performClick();
        Activity login = AppRun.follow(reader);
        assertEquals(PreLoginAct.class, login.getClass());
        // The pre-login screen must be started with the journal route under the ROUTE_ACTIVITY
        // key.
        assertEquals(PreLoginAct.Companion.getROUTE_JOURNAL(), login.getIntent().getStringExtra(PreLoginAct.Companion.getROUTE_ACTIVITY()));
        assertTrue(login.findViewById(R.id.login_with_email).isShown());
    }

    @Test
    public void travellerLinkLoggedInListsPublicJournalsAndFollows() throws Exception {
        AppRun.boot();
        ExploreTest.publishAs("Ann Lee", "ann@example.com", "Alpine trail", "public", "Snow at dawn");
        // Ann's id is read right after she publishes, before signUp replaces the logged-in user
        // with Cat.
        String ann = cc.jalralix.trav.profile.UserProfile.getInstance(RuntimeEnvironment.getApplication()).getId();
        String me = AppRun.signUp("Cat Poe", "cat@example.com", "secret1");
        Activity traveller = open("/traveller/" + ann + "/follow", TravellerAct.class);
        ExploreTest.shows(traveller, "Ann Lee", "Alpine trail");
        AppRun.waitFor("following on the server", () -> ReadTest.get("api/m/user/" + me + "/follow/" + ann + "/status").contains("\"follow_status\":\"1\""));
        AppRun.clickText(traveller.getWindow().getDecorView(), "Alpine trail");
        // Clicking one of Ann's journals must start ViewJournalAct.
        assertEquals(ViewJournalAct.class.getName(), shadowOf(traveller).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void travellerLinkLoggedOutAsksLoginThenShowsTraveller() throws Exception {
        AppRun.boot();
        ExploreTest.publishAs("Ann Lee", "ann@example.com", "Alpine trail", "public", "Snow at dawn");
        String ann = cc.jalralix.trav.profile.UserProfile.getInstance(RuntimeEnvironment.getApplication()).getId();
        String me = AppRun.signUp("Cat Poe", "cat@example.com", "secret1");
        // Cat exists on the server for the email login later, but the app is logged out.
        cc.jalralix.trav.profile.UserProfile.getInstance(RuntimeEnvironment.getApplication()).delete();
        Activity deep = open("/traveller/" + ann + "/follow", TravellerDeepLinkAct.class);
        ExploreTest.shows(deep, "Ann Lee", "Alpine trail");
        deep.findViewById(R.id.msg).performClick();
        // Idling lets the snackbar appear before its action is clicked.
        AppRun.idle();
        deep.findViewById(R.id.snackbar_action).performClick();
        Activity login = AppRun.follow(deep);
        assertEquals(LoginAct.class, login.getClass());
        assertEquals(LoginAct.ROUTE_TRAVELLER, login.getIntent().getStringExtra(LoginAct.ROUTE_ACTIVITY));
        login.findViewById(R.id.loginEmail).performClick();
        // The intent is peeked before follow consumes it, so the email screen's result can be
        // handed back to login by hand.
        Intent toEmail = shadowOf(login).peekNextStartedActivity();
        Activity email = AppRun.follow(login);
        ((EditText) email.findViewById(R.id.email)).setText("cat@example.com");
        ((EditText) email.findViewById(R.id.password)).setText("secret1");
        email.findViewById(R.id.loginButton).performClick();
        AppRun.waitFor("email log-in", email::isFinishing);
        shadowOf(login).receiveResult(toEmail, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        // Given that result, login must go on to the traveller screen.
        Activity traveller = AppRun.follow(login);
        assertEquals(TravellerAct.class, traveller.getClass());
        ExploreTest.shows(traveller, "Ann Lee", "Alpine trail");
        AppRun.waitFor("following on the server", () -> ReadTest.get("api/m/user/" + me + "/follow/" + ann + "/status").contains("\"follow_status\":\"1\""));
    }

    @Test
    public void unknownPathStartsNothing() throws Exception {
        AppRun.boot();
        AppRun.signUp("Cat Poe", "cat@example.com", "secret1");
        Activity router = AppRun.start(view("/somewhere/else"));
        AppRun.idle();
        // An unknown path must start nothing and leave the router open.
        assertNull(shadowOf(router).getNextStartedActivity());
        assertFalse(router.isFinishing());
    }

    /** A VIEW intent for the server link, resolved through the manifest as Android would. */
    private static Intent view(String path) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + AppRun.PORT + path));
        // Flags 0: resolved as the platform would for a plain VIEW intent.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(DeepLinkRouter.class.getName(), target.activityInfo.name);
        return view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    /** Opens the link and follows the router to the activity of the given class (after any parents it stacks). */
    private static Activity open(String path, Class<? extends Activity> expected) {
        Activity router = AppRun.start(view(path));
        AppRun.waitFor("router starts " + expected.getSimpleName(), () -> {
            Intent next;
            // Consumes started intents until the expected class is at the head, then leaves it for
            // follow. If the queue runs empty first, the condition is false and waitFor tries
            // again.
            while ((next = shadowOf(router).peekNextStartedActivity()) != null && !next.getComponent().getClassName().equals(expected.getName())) {
                shadowOf(router).getNextStartedActivity();
            }
            return next != null;
        });
        return AppRun.follow(router);
    }
}
