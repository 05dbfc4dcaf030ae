package world.trav.util

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

/**
 * Shows a message dialog with an OK button that dismisses it, and returns the dialog already on
 * screen.
 */
object DialogUtils {

    fun show(context: Context, title : String = "", message : String) : AlertDialog
    {
        val builder = AlertDialog.Builder(context);

        builder.setMessage(message).setTitle("Something went wrong");
        builder.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss();
        });

        // An empty title keeps the default title set above.
        if(title.isEmpty() == false)
        {
            builder.setTitle(title);
        }

        val dialog = builder.create();

        dialog.show();

        return dialog;
    }
}
