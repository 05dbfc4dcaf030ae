/*
 * Dialog that lets the user edit a profile name and hands the result to the hosting activity.
 * onAttach binds the activity as Callback, which happens before any click can arrive.
 * onCreateDialog builds the view, prefills the text from the NAME argument, and wires the buttons
 * and text watcher. The done button stays disabled while the text is empty; pressing it dismisses
 * the dialog and passes the text to onSave.
 */
package cc.jalralix.trav.profile;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.jalralix.trav.R;

public class ProfileNameDialog extends DialogFragment implements View.OnClickListener, TextWatcher {

    public static final String DIALOG_NAME = "profileNameDialog";
    public static final String NAME = "name";

    private Callback listener;
    private Button doneButton, cancelButton;
    private EditText editText;

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_done){
            this.dismiss();
            listener.onSave(editText.getText().toString());
        }
        if(v.getId() == R.id.cancel_button){
            this.dismiss();
        }
    }

    /*
     * The system calls this only when creating the layout in a dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies the container once the view is
        // set.
        View view = inflater.inflate(R.layout.profile_name_dialog, null);


        doneButton = (Button) view.findViewById(R.id.fab_done);
        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        editText = (EditText) view.findViewById(R.id.profile_name);

        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The fragment must be created with an arguments Bundle; a missing NAME disables done
        // until text is typed.
        String name = getArguments().getString(NAME);
        if(name != null){
            editText.setText(name);
        }
        else{
            doneButton.setEnabled(false);
        }
        // Added after setText, so the prefilled text does not pass through afterTextChanged.
        editText.addTextChangedListener(this);

        // Set the layout for the dialog
        builder.setView(view);

            // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     */
    public interface Callback {
        /**
         * Callback to save the entered name
         *
         */
        public void onSave(String name);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement Callback; otherwise attaching fails with a message
            // naming the activity.
            listener = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProfileNameDialog callback");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(s.toString().isEmpty()){
            doneButton.setEnabled(false);
        }
        else{
            doneButton.setEnabled(true);
        }
    }
}
