/*
 * Toggles two sibling views so that one of the loader container and the content is visible at a
 * time. Inside the loader container, the spinner is swapped with an error message and a retry
 * button. The spinner and the error views are looked up once in the constructor, so both ids must
 * exist inside loaderContainer.
 */
package cc.jalralix.trav.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cc.jalralix.trav.R;

/**
 * Switches a screen between its content and the loader container, whose loading_spinner shows
 * while loading and whose loading_error_container (message "text", button "retry") shows a load
 * error.
 */
public class UILoader {
    private final Context context;
    private final View loaderContainer;
    private final View content;
    private final View spinner;
    private final View errorContainer;

    public UILoader(Context context, View loaderContainer, View content) {
        this.context = context;
        this.loaderContainer = loaderContainer;
        this.content = content;
        spinner = loaderContainer.findViewById(R.id.loading_spinner);
        errorContainer = loaderContainer.findViewById(R.id.loading_error_container);
    }

    public void showLoader() {
        showLoaderContainer(true);
        spinner.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
    }

    public void showLoadError(String message, View.OnClickListener retry) {
        showLoaderContainer(true);
        spinner.setVisibility(View.GONE);
        ((TextView) errorContainer.findViewById(R.id.text)).setText(message);
        // Replaces any earlier retry listener, so each error shown carries its own retry action.
        errorContainer.findViewById(R.id.retry).setOnClickListener(retry);
        errorContainer.setVisibility(View.VISIBLE);
    }

    /** Hides the loader container; hidden content fades in. */
    public void showContent() {
        // Only hidden content fades in. Alpha is set to 0 before showLoaderContainer makes the
        // content visible, so it does not flash at full opacity first.
        if (content.getVisibility() != View.VISIBLE) {
            content.setAlpha(0f);
            content.animate().alpha(1f).setDuration(Util.getConfigShortAnimTime(context));
        }
        showLoaderContainer(false);
    }

    private void showLoaderContainer(boolean show) {
        loaderContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        content.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
