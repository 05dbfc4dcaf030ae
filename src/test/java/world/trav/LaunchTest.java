/*
 * Checks the app's first screen after a cold launch with no signed-in user: it must be
 * PreLoginAct, with all three sign-in choices visible.
 */
package world.trav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import cc.jalralix.trav.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import world.trav.activity.preLogin.PreLoginAct;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void withoutStoredProfileLaunchLandsOnLoginScreen() throws Exception {
        AppRun.boot();
        Activity screen = AppRun.launch();
        assertEquals(PreLoginAct.class, screen.getClass());
        // isShown is true only when the view and every ancestor are visible, so a button hidden
        // inside a collapsed container fails here.
        for (int button : new int[] {R.id.fb_sign_in_button, R.id.google_sign_in_button, R.id.login_with_email}) {
            assertTrue(screen.findViewById(button).isShown());
        }
    }
}
