package world.trav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import cc.jalralix.trav.R;
import cc.jalralix.trav.app.CloudMessaging;
import cc.jalralix.trav.notification.Notification;
import cc.jalralix.trav.notification.NotificationLoader;
import com.google.firebase.messaging.RemoteMessage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import world.trav.activity.firebase.messaging.AppMessagingService;

/** Push messages stored and announced on the main screen, and the notifications list. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String SNACK = "Journal Kansai has new update";

    @Test
    public void messageWhileMainScreenIsShownIsStoredAndAnnouncedOnce() throws Exception {
        AppRun.boot();
        AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Activity main = AppRun.launch();
        Context app = RuntimeEnvironment.getApplication();
        AppMessagingService service = Robolectric.buildService(AppMessagingService.class).create().get();

        deliver(service, update("Kansai", "Ann wrote about Kyoto", true));
        AppRun.waitFor("snackbar", () -> AppRun.visibleTexts(main).contains(SNACK));
        List<Notification> stored = NotificationLoader.readNotifications(app);
        assertEquals(1, stored.size());
        assertEquals("Ann wrote about Kyoto", stored.get(0).message);
        assertEquals("1", stored.get(0).data.getString("id"));
        NotificationManager bar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(bar).getAllNotifications().size());
        AppRun.shownText(main.getWindow().getDecorView(), "DISMISS").performClick();
        AppRun.waitFor("snackbar gone", () -> !AppRun.visibleTexts(main).contains(SNACK));

        // the same message again within ten minutes is stored but not announced
        AppRun.nextSecond(); // notification ids are the time to the second
        deliver(service, update("Kansai", "Ann wrote about Kyoto", true));
        assertEquals(2, NotificationLoader.readNotifications(app).size());
        assertFalse(AppRun.visibleTexts(main).contains(SNACK));

        // a message without a title, or without a body, is dropped
        AppRun.nextSecond();
        deliver(service, update(null, "Ann wrote about Osaka", true));
        deliver(service, update("Kansai", null, true));
        assertEquals(2, NotificationLoader.readNotifications(app).size());
        assertEquals(2, shadowOf(bar).getAllNotifications().size());
    }

    @Test
    public void notificationsListShowsStoredMessagesAndNewsForOneWithoutData() throws Exception {
        AppRun.boot();
        AppRun.signUp("Ann Lee", "ann@example.com", "secret1");
        Activity main = AppRun.launch();
        AppMessagingService service = Robolectric.buildService(AppMessagingService.class).create().get();
        deliver(service, update("Kansai", "Ann wrote about Kyoto", true));
        AppRun.nextSecond();
        deliver(service, update("Welcome", "Start your first journal", false));

        // the app menu (the profile picture atop the journal list) leads to the notifications
        AppRun.waitFor("journal list", () -> main.findViewById(R.id.profileImage) != null);
        main.findViewById(R.id.profileImage).performClick();
        AppRun.waitFor("app menu", () -> AppRun.shownText(main.getWindow().getDecorView(), "Notifications") != null);
        AppRun.clickText(main.getWindow().getDecorView(), "Notifications");
        AppRun.waitFor("list", () -> AppRun.visibleTexts(main).contains("Ann wrote about Kyoto"));
        List<String> texts = AppRun.visibleTexts(main);
        assertTrue(texts.toString(), texts.contains("Kansai") && texts.contains("Welcome") && texts.contains("Start your first journal"));

        AppRun.clickText(main.getWindow().getDecorView(), "Start your first journal");
        AppRun.waitFor("news", () -> AppRun.visibleTexts(main).contains(main.getString(R.string.hello_there)));
    }

    /** A push message as the server sends it for a journal update: from the journal's topic, with the journal in its data (or none). */
    private static RemoteMessage update(String title, String body, boolean withData) {
        Map<String, String> data = new HashMap<>();
        if (withData) {
            data.put("type", Notification.TYPE_VIEW_DIARY);
            data.put("id", "1");
        }
        return new RemoteMessage("/topics/" + CloudMessaging.Topic.getDiaryTopic("1"), data,
                new RemoteMessage.Notification(title, body, "http://127.0.0.1:" + AppRun.PORT + "/storage/icon.png"));
    }

    /**
     * Hands the message to the service as FCM would, then runs the main looper until the work it
     * started (write, send, broadcast, load) has finished and posted its results. Only the tasks
     * started from here on are counted, so work left from the launch doesn't blur the count.
     */
    private static void deliver(AppMessagingService service, RemoteMessage message) {
        AtomicInteger running = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try { task.run(); } finally { running.decrementAndGet(); }
            });
        });
        try {
            service.onMessageReceived(message);
            // a task posts its result before it counts as done, so the looper is seen busy first
            AppRun.waitFor("work the message started", () -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }
}
