/*
 * Shows a bottom sheet of actions for a page header, a text item or an image item, and passes the
 * chosen action to the host. The host context must implement Callback, which onAttach checks.
 * onCreateDialog inflates one shared layout and reads the menu type from the arguments. It hides
 * the sections that do not apply and wires clicks to send a MENU_ code together with the unchanged
 * arguments bundle.
 */
package cc.jalralix.trav.entry;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.widget.TextView;

import cc.jalralix.trav.R;

import world.trav.App;
import world.trav.util.Log;

public class ItemMenuFragment extends BottomSheetDialogFragment {

    public static final String MENU_TYPE = "menuType";

    /**
     * Menu types read from the MENU_TYPE argument.
     */
    public static final int PAGEINFO_MENU = 1;
    public static final int TEXTITEM_MENU = 2;
    public static final int IMAGEITEM_MENU = 3;

    /**
     * Argument key for the location label shown in the page-info menu.
     */
    public static final String LOCATION_TEXT = "locationText";

    /**
     * Action codes passed to Callback.onMenuSelected, numbered 1 to 6 in order.
     */
    public static final int MENU_DELETE = 1;
    public static final int MENU_EDIT_IMAGE = MENU_DELETE + 1;
    public static final int MENU_EDIT_IMAGE_LOCATION = MENU_EDIT_IMAGE + 1;
    public static final int MENU_EDIT_TEXT = MENU_EDIT_IMAGE_LOCATION + 1;
    public static final int MENU_EDIT_PAGE_LOCATION = MENU_EDIT_TEXT + 1;
    public static final int MENU_EDIT_PAGE_DATE = MENU_EDIT_PAGE_LOCATION + 1;

    private Callback callback;

    @Override
    public void onAttach(Context context) {
        //activity is attached
        super.onAttach(context);

        try {
            // A host that does not implement Callback fails here with a ClassCastException naming
            // the context.
            this.callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callback");
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());

        dialog.setContentView(R.layout.page_list_item_bottomsheet);

        final Bundle data = getArguments();

        // A missing type gives -1, which falls to the default branch: it is logged and no section
        // is hidden.
        int menuType = data.getInt(MENU_TYPE, -1);
        switch (menuType) {
            // Page info hides the cover, text, image and general sections and wires the page
            // location and page date edits; the location label changes only when LOCATION_TEXT is
            // set.
            case PAGEINFO_MENU:
                dialog.findViewById(R.id.coverMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.textMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.imageMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.generalMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.editPageLocationMenu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onMenuSelected(MENU_EDIT_PAGE_LOCATION, data);
                    }
                });
                dialog.findViewById(R.id.editPageDateMenu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onMenuSelected(MENU_EDIT_PAGE_DATE, data);
                    }
                });
                if (data.getString(LOCATION_TEXT) != null) {
                    ((TextView)dialog.findViewById(R.id.locationText)).setText(data.getString(LOCATION_TEXT));
                }
                break;
            // Text item hides the cover, page-info and image sections; tapping the text section
            // requests a text edit.
            case TEXTITEM_MENU:
                dialog.findViewById(R.id.coverMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.pageInfoMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.imageMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.textMenu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onMenuSelected(MENU_EDIT_TEXT, data);
                    }
                });
                break;
            // Image item hides the cover, page-info and text sections, wires the image and
            // image-location edits, and relabels delete for photos.
            case IMAGEITEM_MENU:
                dialog.findViewById(R.id.coverMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.pageInfoMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.textMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.editImageMenu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onMenuSelected(MENU_EDIT_IMAGE, data);
                    }
                });
                dialog.findViewById(R.id.editImageLocationMenu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onMenuSelected(MENU_EDIT_IMAGE_LOCATION, data);
                    }
                });
                ((TextView)(dialog.findViewById(R.id.deleteText))).setText(R.string.delete_photos);
                break;
            default:
                Log.wtf(App.Companion.getLOG_I(), "menu type is undefined.");
        }

        // Delete is wired for every menu type, and the add-above and add-below entries are hidden
        // in all of them.
        dialog.findViewById(R.id.deleteMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onMenuSelected(MENU_DELETE, data);
            }
        });
        dialog.findViewById(R.id.addItemAboveMenu).setVisibility(View.GONE);
        dialog.findViewById(R.id.addItemBelowMenu).setVisibility(View.GONE);

        return dialog;
    }

    /**
     * Implemented by the host; data is the fragment's arguments, so it carries whatever the caller
     * supplied, such as LOCATION_TEXT.
     */
    public interface Callback {
        void onMenuSelected(int menu, Bundle data);
    }

}
