package cc.jalralix.trav.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Switches a screen between its content and a loader container showing a progress spinner or a
 * load error that retries on tap.
 */
public class UILoader {
    private final View loaderContainer;
    private final View content;
    private final ProgressBar progressBar;
    private final TextView errorView;

    public UILoader(Context context, View loaderContainer, View content) {
        this.loaderContainer = loaderContainer;
        this.content = content;
        progressBar = new ProgressBar(context);
        errorView = new TextView(context);
        errorView.setGravity(Gravity.CENTER);
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        errorView.setPadding(padding, padding, padding, padding);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        frame.addView(errorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((ViewGroup) loaderContainer).addView(frame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showLoader() {
        show(true);
        progressBar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    /** Shows message in place of the content; a tap on it runs retry. */
    public void showLoadError(String message, View.OnClickListener retry) {
        show(true);
        progressBar.setVisibility(View.GONE);
        errorView.setText(message + "\nTap to retry");
        errorView.setOnClickListener(retry);
        errorView.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        show(false);
    }

    private void show(boolean loader) {
        loaderContainer.setVisibility(loader ? View.VISIBLE : View.GONE);
        content.setVisibility(loader ? View.GONE : View.VISIBLE);
    }
}
