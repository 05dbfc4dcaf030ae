/*
 * Shows a bottom-sheet menu for one entry of the page list and reports each tap to the host
 * Activity as a MENU_* code, together with the fragment's argument bundle. The MENU_TYPE argument
 * picks which sections of one shared layout stay visible; each of the four types hides the
 * sections of the others. Delete, add-above and add-below listeners are attached for every type.
 * The host must implement Callback, which onAttach checks, and arguments must be set, because
 * onCreateDialog reads them without a null check.
 */
package cc.jalralix.trav.pageList;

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
    /**
     * Set in onAttach; every click listener calls it, so taps depend on the fragment having been
     * attached.
     */
    private Callback callback;

    /**
     * Argument key whose value is one of the *_MENU constants below.
     */
    public static final String MENU_TYPE = "menuType";

    public static final int COVER_MENU = 0;
    public static final int PAGEINFO_MENU = 1;
    public static final int TEXTITEM_MENU = 2;
    public static final int IMAGEITEM_MENU = 3;

    /**
     * Codes sent to onMenuSelected; the receiver tells which action was tapped only by this
     * number.
     */
    public static final int MENU_EDIT = 0;
    public static final int MENU_DELETE = 1;
    public static final int MENU_EDIT_IMAGE = 2;
    public static final int MENU_EDIT_IMAGE_LOCATION = 3;
    public static final int MENU_EDIT_TEXT = 4;
    public static final int MENU_EDIT_PAGE_LOCATION = 5;
    public static final int MENU_EDIT_PAGE_DATE = 6;
    public static final int MENU_ADD_ITEM_ABOVE = 7;
    public static final int MENU_ADD_ITEM_BELOW = 8;
    public static final int MENU_EDIT_DIARY_PROPERTIES = 9;
    public static final int MENU_EDIT_DIARY_COVER = 10;
    public static final int MENU_REMOVE_PAGE = 11;

    public static final String POSITION = "position";

    public interface Callback {
        void onMenuSelected(int type, Bundle data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The ClassCastException is rethrown with the host's name, so the crash points at the
            // Activity that lacks the interface.
            this.callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callback");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(R.layout.page_list_item_bottomsheet);

        final Bundle data = getArguments();
        // A missing key gives -1, which falls to the default branch: nothing is hidden, and only
        // the shared listeners at the end are attached.
        int menuType = data.getInt(MENU_TYPE, -1);
        switch (menuType) {
            case TEXTITEM_MENU:

                // Text items show only the text section plus the shared actions; one tap reports
                // MENU_EDIT_TEXT.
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

            case IMAGEITEM_MENU:

                dialog.findViewById(R.id.coverMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.pageInfoMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.textMenu).setVisibility(View.GONE);

                // Image items get two edit actions, and the shared delete label is renamed "Delete
                // Photos"; the other types keep the layout's own label.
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

                TextView deleteText = (TextView) dialog.findViewById(R.id.deleteText);
                deleteText.setText("Delete Photos");
                break;

            case PAGEINFO_MENU:

                dialog.findViewById(R.id.coverMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.textMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.imageMenu).setVisibility(View.GONE);
                // Page info also hides generalMenu; the shared listeners below are still attached
                // to their views, whatever their visibility.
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

                dialog.findViewById(R.id.removePageMenu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onMenuSelected(MENU_REMOVE_PAGE, data);
                    }
                });

                break;

            case COVER_MENU:
                // The cover menu hides the same four sections as page info and offers diary
                // properties and diary cover editing.
                dialog.findViewById(R.id.pageInfoMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.textMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.imageMenu).setVisibility(View.GONE);
                dialog.findViewById(R.id.generalMenu).setVisibility(View.GONE);

                dialog.findViewById(R.id.editDiaryPropertiesMenu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onMenuSelected(MENU_EDIT_DIARY_PROPERTIES, data);
                    }
                });

                dialog.findViewById(R.id.editDiaryCoverMenu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onMenuSelected(MENU_EDIT_DIARY_COVER, data);
                    }
                });

                break;

            default:
                Log.wtf(App.Companion.getLOG_I(), "menu type is undefined.");
        }


        // Attached for every menu type, the default included. Each listener passes the unchanged
        // argument bundle, so the receiver finds which item was tapped from the values the caller
        // put there.
        dialog.findViewById(R.id.deleteMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onMenuSelected(MENU_DELETE, data);
            }
        });

        dialog.findViewById(R.id.addItemAboveMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onMenuSelected(MENU_ADD_ITEM_ABOVE, data);
            }
        });

        dialog.findViewById(R.id.addItemBelowMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onMenuSelected(MENU_ADD_ITEM_BELOW, data);
            }
        });

        return dialog;
    }
}
