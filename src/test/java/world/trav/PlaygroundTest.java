/*
 * One test opens each playground activity in world.trav.activity.test by class name, optionally
 * performs an action on it, then waits until that screen's predicate finds its expected view. Two
 * things are set up first. A Glide loader for GlideUrl records every requested address in offline
 * and throws, so image screens are judged by the address they asked for. A local journal with one
 * page is saved through EntrySaveTask, giving the journal-based screens and the upload check data.
 * The predicates are built from id, text and hosts, which rely on shown; get reads the local
 * server's JSON.
 */
package world.trav;

import static org.junit.Assert.assertEquals;
import static world.trav.AppRun.find;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.entry.EntrySaveTask;
import cc.jalralix.trav.page.Page;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The playground screens: each of the 36 activities under world.trav.activity.test opens and shows its main view. */
@RunWith(RobolectricTestRunner.class)
public class PlaygroundTest {
    /**
     * The Robolectric application, used as the Context for Glide, the journal folder, intents and
     * string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Addresses Glide was asked for; the test answers each as a device without network would, fetching nothing. */
    private static final List<String> offline = new CopyOnWriteArrayList<>(); // added to from Glide's threads

    /** One playground screen: what the user does on it (may be null) and what then must be shown. */
    private static final class Screen {
        /**
         * Class name relative to world.trav.activity.test, also used in the wait's description.
         */
        final String name;
        final Consumer<Activity> action;
        /**
         * Tested repeatedly during the wait, so it must be repeatable and must tolerate a screen
         * that is not ready yet.
         */
        final Predicate<Activity> shown;
        Screen(String name, Consumer<Activity> action, Predicate<Activity> shown) {
            this.name = name;
            this.action = action;
            this.shown = shown;
        }
    }

    @Test
    public void everyPlaygroundActivityOpensOnItsMainView() throws Exception {
        AppRun.boot();
        String uid = AppRun.signUp("Ann", "ann@example.com", "secret1");
        // Registering a factory for GlideUrl to InputStream replaces Glide's network loader for
        // every URL model in this run.
        Glide.get(app).register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override public ModelLoader<GlideUrl, InputStream> build(android.content.Context c, GenericLoaderFactory f) {
                return (url, w, h) -> new DataFetcher<InputStream>() {
                    @Override public InputStream loadData(Priority p) throws Exception {
                        // Each load records its address and then fails, so no image bytes are ever
                        // fetched.
                        offline.add(url.toStringUrl());
                        throw new IOException("offline");
                    }
                    @Override public void cleanup() { }
                    // Uses the URL's cache key, so Glide's caching still tells different addresses
                    // apart.
                    @Override public String getId() { return url.getCacheKey(); }
                    @Override public void cancel() { }
                };
            }
            @Override public void teardown() { }
        });
        // the local journal that MapAct names (ComposeAct and UploadAct take the last one), saved by the app's EntrySaveTask
        Diary journal = new Diary("181113214406");
        journal.setName("Lisbon");
        journal.setUserId(uid);
        journal.setStatus(Diary.STATUS_PUBLIC);
        journal.setCreationDate(new cc.jalralix.trav.page.Date());
        // A single page with one text item; the upload check expects a day_count of 1 for this one
        // page.
        Page page = Page.newInstance(0);
        page.setDiaryId(journal.getId());
        page.setCreationDate(new cc.jalralix.trav.page.Date());
        page.addItem("Tram 28 up the hill");
        Bundle pages = new Bundle();
        pages.putParcelable(EntrySaveTask.DIARY, journal);
        pages.putParcelableArrayList(EntrySaveTask.PAGES, new ArrayList<>(Collections.singletonList(page)));
        DiaryFile.getDiaryFolder(app).mkdirs(); // as the app's journal list leaves it
        // get() blocks until the save has finished, so the journal is on disk before any screen
        // opens.
        new EntrySaveTask(app).execute(AppAsyncTask.Param.newInstance(1, pages, (c, ok, d) -> { })).get();
        // Single-element arrays act as mutable holders because lambdas may only capture
        // effectively final locals: viewer keeps the activity ImageViewerAct starts, and loading
        // records whether a progress bar was seen.
        final Activity[] viewer = new Activity[1];
        final boolean[] loading = new boolean[1];

        // Each entry gives a screen, an optional action and a check. LoadingDialogAct is checked
        // inside its action, since its dialog is gone after two seconds. UploadAct waits for the
        // "loading is done" toast before tapping, then asks the server for the user's journals.
        // ImageViewerAct's check runs against the activity it starts, not itself.
        Screen[] screens = {
            new Screen("ContentContainerActivity", a -> click(a, R.id.btnLoader), id(R.id.contentContainer)),
            new Screen("EmbeddedEditTextAct", null, text("NOTE for Java users")),
            new Screen("FabActivity", null, id(R.id.fabMenu)),
            new Screen("FeedbackAct", a -> click(a, R.id.button), id(R.id.ratingBar)),
            new Screen("FollowerAct", null, hosts(world.trav.activity.follow.view.FollowerFragment.class, world.trav.uicomponent.base.EmptyFragment.class)),
            // the dialog is dismissed two seconds later, so it is looked for before the looper runs again
            new Screen("LoadingDialogAct", a -> { click(a, R.id.button); loading[0] = shown(a, v -> v instanceof android.widget.ProgressBar); }, a -> loading[0]),
            new Screen("MyJournalsAct", null, text("Lisbon")),
            new Screen("NewJournalAct", null, id(R.id.journalTitle)),
            new Screen("SingleEntryAct", null, a -> id(R.id.photoMosaic).test(a) && offline.stream().anyMatch(u -> u.contains("diary-host.example"))),
            new Screen("TextEditorAct", a -> click(a, R.id.btnText), id(R.id.editText)),
            new Screen("TravelbookAct", null, id(R.id.webView)),
            new Screen("UploadAct", a -> { AppRun.waitFor("the local journal", () -> "loading is done".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())); click(a, R.id.button10); },
                    a -> get("api/user/" + uid + "/diary").contains("\"day_count\":1")), // with its page
            new Screen("appFragment.navigation.AppFragmentAct", null, id(R.id.switch_nested)),
            new Screen("appFragment.title.RecyclerVIewTitleAct", null, id(R.id.appRecyclerView)),
            new Screen("appbar.AppBarAct", null, id(R.id.text)),
            new Screen("appbar.AppBarDefaultActivity", null, id(R.id.text)),
            new Screen("appbar.aniAppBar.AniAppBarAct", null, id(R.id.sample_header)),
            new Screen("compose.ComposeAct", null, hosts(world.trav.activity.compose.v2.view.ComposeFragment.class)),
            // a second Append changes nothing
            new Screen("diffUtil.DiffUtilAct", a -> { click(a, R.id.btnAppend); click(a, R.id.btnAppend); },
                    a -> id(R.id.recyclerView).test(a) && ((android.support.v7.widget.RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 13),
            new Screen("diffUtil.DiffUtilImagesAct", a -> { click(a, R.id.btnAppend); click(a, R.id.btnAppend); }, a -> id(R.id.image).test(a) && offline.stream().anyMatch(u -> u.contains("volusion"))),
            new Screen("entry.EntryPageAct", null, id(R.id.entryBottomSheet)),
            new Screen("explore.ExploreAct", null, text("Lisbon")),
            new Screen("fragmentManager.TestActivity", null, id(R.id.fab)),
            new Screen("imageViewer.ImageViewerAct", a -> { click(a, R.id.button); viewer[0] = AppRun.follow(a); },
                    a -> id(R.id.iv).test(viewer[0]) && offline.stream().anyMatch(u -> u.contains("media.example"))),
            new Screen("inputMethod.InputMethodAct", null, a -> shown(a, v -> v instanceof EditText)),
            new Screen("inputMethod.InputMethodFragmentActivity", null, id(R.id.textView18)),
            new Screen("loadFragment.LoadFragmentAct", null, id(R.id.retry)),
            new Screen("map.MapAct", a -> click(a, R.id.button6), id(R.id.map)),
            new Screen("menu.ActivityMenuAct", null, hosts(world.trav.activity.test.menu.ui.activitymenu.ActivityMenuFragment.class)),
            new Screen("navigationIcon.NavigationIconActivity", null, hosts(world.trav.activity.test.navigationIcon.TestNoNavigationFragment.class)),
            new Screen("photoGalleryTest.PhotoGalleryAct", a -> click(a, R.id.open), id(R.id.btnDone)),
            new Screen("read.ReadJournalAct", null, id(R.id.content)),
            new Screen("restore.RestoreActivity", null, hosts(world.trav.activity.test.restore.ContainerFragment1.class, world.trav.activity.test.loadFragment.ContentFragment.class)),
            new Screen("statusBar.NoStatusBarAct", null, id(R.id.toolbar)),
            new Screen("viewModel.ViewModelTestAct", a -> click(a, R.id.button), text(app.getString(R.string.sample_text))),
            new Screen("viewModel.nestedFragment.ViewModelTest2Act", null, id(R.id.button12)),
        };
        // Ties the table to the 36 screens named in the class description.
        assertEquals(36, screens.length);
        for (Screen s : screens) {
            // Class.forName throws if a name in the table has no matching class, failing the test.
            Activity a = AppRun.start(new Intent(app, Class.forName("world.trav.activity.test." + s.name)));
            if (s.action != null) s.action.accept(a);
            AppRun.waitFor(s.name + "'s main view", () -> {
                // Each attempt advances the main looper by 200 ms of simulated time, so posts the
                // demos delay run between checks.
                ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS); // the demos' own delays
                return s.shown.test(a);
            });
        }
    }

    private static Predicate<Activity> id(int id) {
        // Matches any shown view with this id, in the window or in a dialog owned by the screen.
        return a -> shown(a, v -> v.getId() == id);
    }

    private static Predicate<Activity> text(String text) {
        // Prefix match, so a view whose text begins with the given text also counts.
        return a -> shown(a, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    /** A view on the screen or in a dialog it opened. */
    private static boolean shown(Activity a, Predicate<View> p) {
        // isShown requires the view and all its ancestors to be visible, so views hidden in the
        // layout don't count.
        if (find(a.getWindow().getDecorView(), v -> p.test(v) && v.isShown()) != null) return true;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing and owned by this activity are searched, so dialogs left
            // by earlier screens are ignored.
            if (d.isShowing() && d.getOwnerActivity() == a && find(d.getWindow().getDecorView(), v -> p.test(v) && v.isShown()) != null) return true;
        }
        return false;
    }

    /** The screen hosts fragments of these classes (one inside the other), the innermost showing its view. */
    @SafeVarargs
    private static Predicate<Activity> hosts(Class<? extends Fragment>... path) {
        // Walks the classes in order: it finds the last added instance in the current manager,
        // then moves to its child manager. For hosts(A, B), A must be in the activity's manager
        // and B in A's child manager.
        return a -> {
            FragmentManager fm = ((FragmentActivity) a).getSupportFragmentManager();
            Fragment hit = null;
            for (Class<? extends Fragment> c : path) {
                hit = null;
                for (Fragment f : fm.getFragments()) if (c.isInstance(f) && f.isAdded()) hit = f;
                if (hit == null) return false;
                fm = hit.getChildFragmentManager();
            }
            // The innermost fragment must have a view that is currently shown.
            return hit.getView() != null && hit.getView().isShown();
        };
    }

    private static void click(Activity a, int id) {
        // Idles after the click, so work the click posts runs before the next step.
        a.findViewById(id).performClick();
        AppRun.idle();
    }

    private static String get(String path) {
        try {
            // A plain GET against the local server on AppRun.PORT; the body is decoded as UTF-8.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + AppRun.PORT + "/" + path).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // getInputStream also throws an IOException for error status codes, so both network
            // errors and error responses end the test with an AssertionError.
            throw new AssertionError(e);
        }
    }
}
