/*
 * Dialog fragment for editing a diary's name and description. It reads the starting values and an
 * extra Bundle from its arguments. Done checks, in order, that the name is filled, that the name
 * is not the default new-diary title and that the description is filled. Only then does it hand
 * both strings and the Bundle to the host through Callback and close. The host sets the callback
 * in onAttach, so it must implement Callback before the dialog is created.
 */
package cc.jalralix.trav.entry;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.jalralix.trav.R;

public class DiaryProperties extends DialogFragment {
  /**
   * Argument key for the starting name; the two fields below are the keys for the description and
   * the extra Bundle.
   */
  public static String DIARY_NAME = "diaryName";

  public static String DIARY_DESCRIPTION = "diaryDescription";

  public static String ADDITIONAL_DATA = "additionalData";

  public interface Callback {
    void onDoneClick(String diaryName, String diaryDesc, Bundle data);
  }

  private Callback callback;
  private Bundle data;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement Callback causes a ClassCastException here.
    callback = (Callback) context;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The arguments must have been set, or getArguments returns null and this call fails.
    String name = getArguments().getString(DIARY_NAME);
    String desc = getArguments().getString(DIARY_DESCRIPTION);
    data = getArguments().getBundle(ADDITIONAL_DATA);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    final View view = getActivity().getLayoutInflater().inflate(R.layout.entry_diary_properties, null);
    final EditText nameEditText = (EditText)view.findViewById(R.id.diary_name);
    // The default new-diary title is not copied into the field, so the user must type a real name.
    if (name != null && name.length() > 0
            && !name.equals(getString(R.string.new_diary))) {
      nameEditText.setText(name);
    }
    final TextView nameMsg = (TextView)view.findViewById(R.id.diary_name_message);
    final EditText descEditText = (EditText) view.findViewById(R.id.diary_description);
    if (desc != null && desc.length() > 0) {
      descEditText.setText(desc);
    }
    final TextView descMsg = (TextView)view.findViewById(R.id.diary_description_message);
    Button done = (Button)view.findViewById(R.id.done_button);
    done.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the first failing rule is shown; the other message is hidden so stale hints clear.
        if (nameEditText.getText().length() == 0) {
          nameMsg.setText("this field cannot be empty");
          nameMsg.setVisibility(View.VISIBLE);
          descMsg.setVisibility(View.GONE);
        } else if (nameEditText.getText().toString().equals(getString(R.string.new_diary))) {
          nameMsg.setText("A new name for diary to save");
          nameMsg.setVisibility(View.VISIBLE);
          descMsg.setVisibility(View.GONE);
        } else if (descEditText.getText().length() == 0) {
          nameMsg.setVisibility(View.GONE);
          descMsg.setVisibility(View.VISIBLE);
        } else {
          // The extra Bundle goes back exactly as read from the arguments, and is null if none was
          // given.
          callback.onDoneClick(nameEditText.getText().toString(), descEditText.getText().toString(),
                  data);
          dismiss();
        }
      }
    });
    Button cancel = (Button)view.findViewById(R.id.cancel_button);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    builder.setView(view);
    return builder.create();
  }
}
