package world.trav;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.login.SignupWorker;
import cc.jalralix.trav.profile.UserProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.ReplacementServer;
import world.trav.activity.InitializerAct;
import world.trav.repo.journal.JournalReader;

/** Does the host's part for tests and the start command: server, launch, following started activities, screenshots. */
public final class AppRun {
    /** The port that R.string.production_server_url names. */
    public static final int PORT = 8765;
    private static ReplacementServer server;

    private AppRun() {}

    /**
     * What Android does before anything of the app runs: creates the content providers that the
     * manifest declares (the Facebook SDK and lifecycle initialise themselves there). Also gives
     * the app an empty replacement server on PORT, started once for the JVM.
     */
    public static ReplacementServer boot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each test is a new process to the app; the lifecycle library keeps its once-per-process flag in a static
        java.lang.reflect.Field once = Class.forName("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        once.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) once.get(null)).set(false);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo p : info.providers) {
            if (app.getContentResolver().acquireContentProviderClient(p.authority) == null) {
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
            }
        }
        UserProfile.initFromPrefs(app);
        Photos.rows.clear();
        if (server == null) server = ReplacementServer.start(PORT, null);
        server.reset();
        return server;
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs a new account up through the app's own SignupWorker (which stores its profile, so the
     * app is then logged in as it) and returns the account's user id.
     */
    public static String signUp(String name, String email, String password) throws Exception {
        Bundle data = new Bundle();
        data.putString(SignupWorker.NAME, name);
        data.putString(SignupWorker.EMAIL, email);
        data.putString(SignupWorker.PASSWORD, password);
        data.putString(SignupWorker.GENDER, "f");
        AppAsyncTask.Param result = new SignupWorker(RuntimeEnvironment.getApplication())
                .execute(AppAsyncTask.Param.newInstance(1, data, (code, ok, d) -> { })).get();
        idle();
        if (result.data.getInt("taskStatus") != 1) throw new AssertionError("sign-up failed: " + result.data.getString("reason"));
        return UserProfile.getInstance(RuntimeEnvironment.getApplication()).getId();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there), at most ten seconds. */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Ids made of the time to the second (journals, pages, notifications) differ once this returns. */
    public static void nextSecond() {
        long now = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == now) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Starts the launcher activity as Android would and returns the activity it opens. */
    public static Activity launch() {
        Activity initializer = Robolectric.buildActivity(InitializerAct.class).setup().get();
        return follow(initializer);
    }

    /** Starts the activity that `from` asked Android to start, and returns it resumed. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getName(), next);
        return start(next);
    }

    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static File render(Activity a, String name) throws IOException {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Writes a plain JPEG of this size to f, making its folder, and returns f. */
    public static File jpeg(File f, int width, int height) throws IOException {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * The journal as the app's JournalReader reads it, read again while the app is rewriting its
     * files (a file is emptied first, so a read meanwhile doesn't parse).
     */
    public static Diary readJournal(String id) {
        for (int tries = 0; ; tries++) {
            try {
                Diary[] read = new Diary[1];
                JournalReader.INSTANCE.read(id, RuntimeEnvironment.getApplication(), new JournalReader.Callback() {
                    @Override public void onSucess(Diary d) { read[0] = d; }
                    @Override public void onError(String e) { throw new IllegalStateException(e); }
                });
                return read[0];
            } catch (RuntimeException e) {
                if (tries == 50) throw e;
                try { Thread.sleep(20); } catch (InterruptedException i) { throw new AssertionError(i); }
            }
        }
    }

    /** The file's text, or "" while it doesn't exist. */
    public static String text(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of every row of this list, laid out tall enough to hold them all. */
    public static List<String> listTexts(Activity a, int listId) {
        List<String> texts = new ArrayList<>();
        View list = a.findViewById(listId);
        if (list == null) return texts;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        collect(list, texts);
        return texts;
    }

    /** The first view under v, in layout order, that p accepts. */
    public static View find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), p);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The shown text view under v that shows exactly this text. */
    public static TextView shownText(View v, String text) {
        return (TextView) find(v, x -> x instanceof TextView && x.isShown() && text.contentEquals(((TextView) x).getText()));
    }

    /** Taps the shown text view with exactly this text, or its nearest parent that listens for taps (a list row), and runs the main looper. */
    public static void clickText(View root, String text) {
        View v = shownText(root, text);
        assertNotNull("no " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The texts of the shown text views (buttons included), in layout order. */
    public static List<String> visibleTexts(Activity a) {
        List<String> texts = new ArrayList<>();
        collect(a.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
        }
    }

    /**
     * MediaStore's images as the app queries them: the photos added since boot(), each a row of
     * DATA, _ID and DATE_ADDED (seconds); a selection's two arguments bound DATE_ADDED, as the
     * entry suggestions ask.
     */
    public static class Photos extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();

        /** Adds the photo with the next _ID. */
        static void add(File f, long addedSeconds) {
            rows.add(new Object[] {f.getPath(), (long) rows.size() + 1, addedSeconds});
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : rows) {
                long added = (Long) r[2];
                if (args != null && (added <= Long.parseLong(args[0]) || added >= Long.parseLong(args[1]))) continue;
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    out[i] = col.equals(MediaStore.Images.Media.DATA) ? r[0] : col.equals(MediaStore.Images.Media._ID) ? r[1]
                            : col.equals(MediaStore.Images.Media.DATE_ADDED) ? r[2] : null;
                }
                c.addRow(out);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }
}
