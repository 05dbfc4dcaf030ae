/*
 * Shows a dialog with a spinner beside a message taken from its arguments, and tracks for itself
 * whether it is shown. The flag changes only through the show and dismiss overrides below, so
 * callers can check isShowing before showing or dismissing again.
 */
package cc.jalralix.trav.util;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress dialog shown while a task runs; the argument "loadingMessage" is its text.
 */
public class LoadingDialog extends DialogFragment {
    /**
     * Argument key for the message text; a subclass may fill it before the dialog is built.
     */
    public static final String LOADING_MESSAGE = "loadingMessage";
    private boolean showing;

    /** Whether show was called and dismiss not yet. */
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        showing = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        showing = false;
        super.dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 24dp in pixels: at density 2.0 this is 48px, used around the layout and between the
        // spinner and the text.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getActivity()));
        TextView message = new TextView(getActivity());
        message.setPadding(padding, 0, 0, 0);
        // Falls back to "Loading..." when there are no arguments or the key is absent.
        message.setText(getArguments() != null ? getArguments().getString(LOADING_MESSAGE, "Loading...") : "Loading...");
        layout.addView(message);
        return new AlertDialog.Builder(getActivity()).setView(layout).create();
    }
}
