// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence: shows its items one after another
// as MaterialShowcaseView overlays on the activity's decor view, each dismissed by a tap. With an id
// the sequence is single-use: the number of items dismissed is kept in SharedPreferences (PREFS_NAME,
// key = the id) and start() resumes after them, so a finished sequence is never shown again.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    /** SharedPreferences file holding, per sequence id, how many items were dismissed. */
    public static final String PREFS_NAME = "material_showcase_stand_in";

    private final Activity activity;
    private final String sequenceId;
    private final List<Item> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private boolean running;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config == null ? new ShowcaseConfig() : config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String contentText, String dismissText) {
        items.add(new Item(target, contentText, dismissText));
        return this;
    }

    /** Shows the items not yet dismissed, starting with the first of them. */
    public void start() {
        if (running) return;
        int next = dismissedCount();
        if (next >= items.size()) return;
        ViewGroup decor = decorView();
        if (decor == null || isShowingIn(decor)) return;
        running = true;
        showAfterDelay(next);
    }

    private void showAfterDelay(final int index) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(index);
            }
        }, Math.max(0L, config.getDelay()));
    }

    private void show(final int index) {
        ViewGroup decor = decorView();
        // Also stops when another sequence with this id put its overlay up during the delay.
        if (decor == null || activity.isFinishing() || activity.isDestroyed() || isShowingIn(decor)) {
            running = false;
            return;
        }
        Item item = items.get(index);
        final MaterialShowcaseView view = new MaterialShowcaseView(
                activity, sequenceId, item.target, item.contentText, item.dismissText);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) parent.removeView(view);
                saveDismissedCount(index + 1);
                if (index + 1 < items.size()) {
                    showAfterDelay(index + 1);
                } else {
                    running = false;
                }
            }
        });
        decor.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private ViewGroup decorView() {
        if (activity.getWindow() == null) return null;
        View decor = activity.getWindow().getDecorView();
        return decor instanceof ViewGroup ? (ViewGroup) decor : null;
    }

    /** Another sequence with the same id already has an overlay on screen. */
    private boolean isShowingIn(ViewGroup decor) {
        if (sequenceId == null) return false;
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof MaterialShowcaseView
                    && sequenceId.equals(((MaterialShowcaseView) child).getSequenceId())) {
                return true;
            }
        }
        return false;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private int dismissedCount() {
        return sequenceId == null ? 0 : prefs().getInt(sequenceId, 0);
    }

    private void saveDismissedCount(int count) {
        if (sequenceId != null) prefs().edit().putInt(sequenceId, count).apply();
    }

    private static final class Item {
        final View target;
        final String contentText;
        final String dismissText;

        Item(View target, String contentText, String dismissText) {
            this.target = target;
            this.contentText = contentText;
            this.dismissText = dismissText;
        }
    }
}
