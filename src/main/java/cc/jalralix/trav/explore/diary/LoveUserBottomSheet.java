/*
 * Bottom sheet showing the users from the USERS parcelable argument in a three-column grid;
 * tapping one passes that user to the host. onCreateDialog copies the list into an array that both
 * LoveUserAdapter and the click handler index by position, so an adapter position always names the
 * matching user. The host must implement Callback, which is checked when the fragment attaches.
 */
package cc.jalralix.trav.explore.diary;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.jalralix.trav.R;
import cc.jalralix.trav.explore.list.model.DiaryJson;

import java.util.ArrayList;

public class LoveUserBottomSheet extends BottomSheetDialogFragment {

    public static String USERS = "users";

    private Callback callback;

    private RecyclerView recyclerView;

    public interface Callback {
        void onUserClick(DiaryJson.User user);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without Callback fails here, with its name in the exception message.
            callback = (LoveUserBottomSheet.Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callback");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set. A missing USERS list gives an empty grid rather than an error.
        Bundle data = getArguments();

        ArrayList<DiaryJson.User> usersTemp = data.getParcelableArrayList(USERS);

        ArrayList<DiaryJson.User> users = new ArrayList<>();

        if (usersTemp != null)
            for (Parcelable v : usersTemp) {
                users.add((DiaryJson.User) v);
            }

        // The array size equals the copied list, so three users give mUsers of length three and
        // adapter positions 0 to 2.
        final DiaryJson.User[] mUsers = users.toArray( new DiaryJson.User[users.size()]);

        View contentView = View.inflate(getContext(), R.layout.diary_love_user_bottom_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(contentView);

        /// skip the collapsed state of the sheet
        BottomSheetBehavior.from((View) contentView.getParent()).setSkipCollapsed(true);

        // Looked up through the dialog after setContentView, so the inflated layout must contain
        // the users id.
        recyclerView = (RecyclerView) dialog.findViewById(R.id.users);

        /// create adapter
        RecyclerView.LayoutManager layoutManager;
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);

        LoveUserAdapter.Callback cb = new LoveUserAdapter.Callback() {
            @Override
            public void onItemClick(int position) {
                // Maps the tapped position back to the user and hands that user to the host.
                callback.onUserClick(mUsers[position]);
            }
        };

        LoveUserAdapter loveUserAdapter = new LoveUserAdapter(getActivity(), mUsers, cb);
        recyclerView.setAdapter(loveUserAdapter);

        return dialog;
    }
}
