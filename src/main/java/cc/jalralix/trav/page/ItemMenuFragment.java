package cc.jalralix.trav.page;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Menu for one page item: 0 edit, 1 delete, 2 add above, 3 add below. The choice goes to the host,
 * which must implement Callback, with the arguments given to this fragment.
 */
public class ItemMenuFragment extends DialogFragment {
    private Callback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callback = (Callback) context;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle data = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setItems(new String[]{"Edit", "Delete", "Add above", "Add below"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onMenuSelected(which, data);
                    }
                })
                .create();
    }

    public interface Callback {
        void onMenuSelected(int selected, Bundle extras);
    }
}
