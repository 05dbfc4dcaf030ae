/*
 * Robolectric tests that drive the app against a local server at AppRun.PORT: a journal is set up,
 * the composer's travelbook menu action is triggered, and the WebView's last loaded URL is checked
 * against the editor address. The first test also pulls the pdfUrl that the editor page embeds and
 * calls the page's "Android" bridge on its own handler thread, as a WebView does. It then checks
 * the DownloadManager request, the logged analytics event and the JavaScript the bridge loads back
 * into the page, and that cancelling removes the request. The second test shows that a journal
 * that was never published still opens the editor URL for its web id.
 */
package world.trav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static world.trav.PublishTest.*;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import cc.jalralix.trav.R;
import cc.jalralix.trav.diary.Diary;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import world.trav.activity.travelbook.view.JSInterface;

/** The travelbook: the editor page in a WebView and the page's bridge to the PDF download. */
@RunWith(RobolectricTestRunner.class)
public class TravelbookTest {
    @Test
    public void travelbookOfAPublishedJournalDownloadsItsPdf() throws Exception {
        AppRun.boot();
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Diary d = journal("Alps", me);
        entry(d.getId(), 1, "Day one", "a.jpg");
        AppCompatActivity a = (AppCompatActivity) AppRun.launch();
        String webId = publish(a, "Alps", "Alps 2019", d);
        open(a, "Alps 2019");
        WebView web = travelbook(a);
        String editor = "http://127.0.0.1:" + AppRun.PORT + "/api/travelbook/editor/" + webId;
        assertEquals(editor, shadowOf(web).getLastLoadedUrl());

        // What the page's Download PDF button hands to the bridge
        Matcher m = Pattern.compile("var pdfUrl='([^']*)'").matcher(get(editor));
        // Must pass before group(1) is read, because Matcher.group throws IllegalStateException
        // when no match was found.
        assertTrue(m.find());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSInterface bridge = (JSInterface) shadowOf(web).getJavascriptInterface("Android");
        HandlerThread javaBridge = new HandlerThread("JavaBridge"); // where a WebView calls its bridge
        javaBridge.start();
        Handler page = new Handler(javaBridge.getLooper());
        // The bridge is called off the main thread, so what it does on the main thread only
        // happens once that thread is idled or waited on.
        page.post(() -> bridge.downloadPdf(m.group(1)));
        DownloadManager downloads = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // Polls because the request is queued from the JavaBridge thread, not synchronously here.
        AppRun.waitFor("download", () -> shadowOf(downloads).getRequestCount() == 1);
        // Runs the main-thread work the bridge posted, so the analytics event and the page call
        // are in place before the checks below.
        AppRun.idle();
        String pdf = "http://127.0.0.1:" + AppRun.PORT + m.group(1);
        // An unfiltered query returns every download, and the count was 1, so the first row is
        // this request.
        Cursor c = downloads.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertEquals(pdf, c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
        // A PDF file begins with the bytes %PDF.
        assertTrue(get(pdf).startsWith("%PDF"));
        FirebaseAnalytics.LoggedEvent event = FirebaseAnalytics.getInstance(a).getLoggedEvents().get(0);
        assertEquals("download_pdf", event.name);
        assertEquals(pdf, event.params.getString(FirebaseAnalytics.Param.ITEM_ID));
        // The bridge talks back to the page by loading a javascript URL, so the call shows up as
        // the WebView's last loaded URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("activeDownloadButton()"));

        // Posted to the same JavaBridge thread as downloadPdf, so it runs after the download call.
        page.post(bridge::cancelDownloadPdf);
        // The bridge removes the download and then posts the page's call to the main thread
        AppRun.waitFor("cancel", () -> shadowOf(downloads).getRequestCount() == 0
                && shadowOf(web).getLastLoadedUrl().contains("restoreDownloadButton()"));
        // Stops the handler thread so it does not outlive the test.
        javaBridge.quit();
    }

    @Test
    public void travelbookOfAnUnpublishedJournalPublishesItFirst() throws Exception {
        AppRun.boot();
        String me = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Diary d = journal("Alps", me);
        AppCompatActivity a = (AppCompatActivity) AppRun.launch();
        open(a, "Alps");
        WebView web = travelbook(a);
        // The editor URL carries the journal's web id even though this test never called publish.
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/api/travelbook/editor/" + webId(d), shadowOf(web).getLastLoadedUrl());
    }

    /** The composer's menu: travelbook; returns its WebView once shown. */
    static WebView travelbook(AppCompatActivity a) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_travelbook, 0);
        // Both checks are needed, because the view can be found while it is not yet visible.
        AppRun.waitFor("travelbook", () -> a.findViewById(R.id.webView) != null && a.findViewById(R.id.webView).isShown());
        return a.findViewById(R.id.webView);
    }
}
