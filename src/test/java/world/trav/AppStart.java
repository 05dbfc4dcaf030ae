package world.trav;

import android.app.Activity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as Android would, against the replacement server,
 * and leaves a PNG of the screen it lands on with that screen's visible texts printed.
 * Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppRun.boot();
        Activity screen = AppRun.launch();
        File png = AppRun.render(screen, "start");
        System.out.println("App started on " + screen.getClass().getName());
        System.out.println("Screen: " + png.getAbsolutePath());
        for (String text : AppRun.visibleTexts(screen)) System.out.println("  " + text);
    }
}
