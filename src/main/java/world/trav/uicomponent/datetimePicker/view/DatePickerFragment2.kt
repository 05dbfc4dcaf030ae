/*
 * Shows the same date picker as DatePickerFragment, but takes its Callback from the Context it is
 * attached to. onAttach must therefore run with a Context that implements Callback before any date
 * is set. The arguments bundle, with an optional Date under DATE, presets the dialog and is
 * returned with the pick.
 */
package world.trav.uicomponent.datetimePicker.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.DatePicker

import cc.jalralix.trav.page.Date

import java.util.Calendar

class DatePickerFragment2 : DialogFragment(), DatePickerDialog.OnDateSetListener {

    companion object{
        var DATE = "date"
    }

    private var callback : Callback? = null
    private var data: Bundle? = null

    /**
     * A Context that does not implement Callback is rethrown as ClassCastException with a message
     * naming it. A null context casts to a null callback.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            callback = context as Callback?;
        } catch (e: ClassCastException) {
            // Only a non-null context can fail the nullable cast, so context!! holds here.
            throw ClassCastException(context!!.toString() + " must implement Callback");
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        var year = c.get(Calendar.YEAR)
        var month = c.get(Calendar.MONTH)
        var day = c.get(Calendar.DAY_OF_MONTH)

        // Kept so it can be passed back to the callback together with the picked date.
        data = arguments
        if(data != null ) {
            val date = arguments!!.getParcelable<Date>(DATE)
            if(date != null) {
                c.time = Date.getNormal(date)
                year = c.get(Calendar.YEAR)
                month = c.get(Calendar.MONTH)
                day = c.get(Calendar.DAY_OF_MONTH)
            }
        }

        // Requires the fragment to be attached; activity!! throws otherwise.
        return DatePickerDialog(this.activity!!, this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        var c =  Calendar.getInstance()
        // Only the date fields change; hour, minute and second stay at the current time.
        c.set(year, month, day);
        // Throws if onAttach did not store a callback, for example when the context was null.
        callback!!.onDatePicked(c,data);
    }

    interface Callback {
        fun onDatePicked(c : Calendar, data: Bundle?)
    }
}
