/*
 * Bottom sheet that lets the user pick public or private visibility and reports the choice to its
 * host activity through Callback. The host must implement Callback, which onAttach checks. It must
 * also pass the current visibility in the arguments under VISIBILITY, so the matching option is
 * tinted with the accent colour. Clicking an option only calls the callback; the sheet does not
 * dismiss itself.
 */
package cc.jalralix.trav.entry;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;

public class VisibilityBottomSheet extends BottomSheetDialogFragment {

  public static final String VISIBILITY = "visibility";
  private Callback callback;

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // Rethrows with a message naming the context, so a host without Callback fails at attach time
    // rather than on the first click.
    try {
      callback = (Callback) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement Callback");
    }
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
    View contentView =
        View.inflate(getContext(), R.layout.visibility_bottomsheet, null);
    dialog.setContentView(contentView);
    BottomSheetBehavior mBehavior =
        BottomSheetBehavior.from((View) contentView.getParent());
    // Sets how much of the sheet shows when it first opens, taken from the dim500dp dimension.
    mBehavior.setPeekHeight((int) getResources().getDimension(R.dimen.dim500dp));
    TextView title = (TextView) dialog.findViewById(R.id.bottomsheetHeader);
    title.setText(R.string.audience);
    // Arguments must be present here, and showVisibilityMenu always supplies a Bundle. A null
    // visibility highlights neither option, and any value other than public highlights the private
    // option.
    String visibility = getArguments().getString(VISIBILITY);
    if (visibility != null) {
      if (visibility.equals(NewJournalData.VISIBILITY_PUBLIC)) {
        ImageView emailView = (ImageView) dialog.findViewById(R.id.emailView);
        if (emailView != null) {
          emailView.setColorFilter(ContextCompat.getColor(getContext(),
              R.color.colorAccent));
          emailView.setAlpha(1f);
        }
      } else {
        ImageView privateView = (ImageView) dialog.findViewById(R.id.privateView);
        if (privateView != null) {
          privateView.setColorFilter(ContextCompat.getColor(getContext(),
              R.color.colorAccent));
          privateView.setAlpha(1f);
        }
      }
    }
    dialog.findViewById(R.id.publicVisibility).setOnClickListener(
        new View.OnClickListener() {
          @Override public void onClick(View v) {
            callback.onVisibilityClick(NewJournalData.VISIBILITY_PUBLIC);
          }
        });
    dialog.findViewById(R.id.privateVisibility).setOnClickListener(
        new View.OnClickListener() {
          @Override public void onClick(View v) {
            callback.onVisibilityClick(NewJournalData.VISIBILITY_PRIVATE);
          }
        });
    return dialog;
  }

  public interface Callback {
    void onVisibilityClick(String visibility);
  }
}
