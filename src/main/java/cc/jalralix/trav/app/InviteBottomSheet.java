/*
 * Shows a bottom sheet that offers two ways to invite friends and reports the chosen way to the
 * hosting component. onAttach binds the host as the Callback. onCreateDialog builds the sheet,
 * whose two rows send type 1 or type 2 to that callback.
 */
package cc.jalralix.trav.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.widget.TextView;

import cc.jalralix.trav.R;

public class InviteBottomSheet extends BottomSheetDialogFragment {
    public static final int INVITE_VIA_SMSEMAIL = 1;
    public static final int INVITE_VIA_FACEBOOK = 2;

    public interface Callback {
        void onInviteClick(int inviteType);
    }

    private Callback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host Context must implement Callback; otherwise the cast fails and is rethrown
            // with a message naming the host.
            callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callback");
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fragments are attached before their dialog is created, so callback is already set when
        // these listeners are installed.
        BottomSheetDialog btd = new BottomSheetDialog(getActivity());
        btd.setContentView(R.layout.invite_bottomsheet);
        TextView header = btd.findViewById(R.id.bottomsheetHeader);
        header.setText(R.string.invite_friends_via);
        View emailSMSInvite = btd.findViewById(R.id.inviteViaEMailSMS);
        emailSMSInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks only forward the invite type: this row sends 1, and the row below sends
                // 2.
                callback.onInviteClick(INVITE_VIA_SMSEMAIL);
            }
        });
        View facebookInvite = btd.findViewById(R.id.inviteFacebook);
        facebookInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onInviteClick(INVITE_VIA_FACEBOOK);
            }
        });

        return btd;
    }
}
