/*
 * Shows a date picker dialog that opens on today, or on the date passed in the fragment arguments,
 * and reports the chosen day to a Callback. The caller must hand over the Callback through
 * setCallback. The arguments bundle is passed back unchanged with each picked date.
 */
package world.trav.uicomponent.datetimePicker.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.DatePicker

import cc.jalralix.trav.page.Date

import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    companion object{
        var DATE = "date"
    }

    /**
     * Must be set through setCallback before a date is picked, or the picked date is not
     * reported.
     */
    private lateinit var callback : Callback
    /**
     * Arguments captured in onCreateDialog and returned as-is with every pick; null until the
     * dialog is built or when no arguments were given.
     */
    private var data: Bundle? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Starts from the current date, then replaces year, month and day with the Date found in the
     * arguments, converted through Date.getNormal. Month is zero-based as in Calendar, so March
     * opens as month 2, which DatePickerDialog expects.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        var year = c.get(Calendar.YEAR)
        var month = c.get(Calendar.MONTH)
        var day = c.get(Calendar.DAY_OF_MONTH)

        data = arguments
        if(data != null ) {
            // The key is read from DatePickerFragment2.DATE, not from this class's own DATE.
            val date = arguments!!.getParcelable<Date>(DatePickerFragment2.DATE)
            if(date != null) {
                c.time = Date.getNormal(date)
                year = c.get(Calendar.YEAR)
                month = c.get(Calendar.MONTH)
                day = c.get(Calendar.DAY_OF_MONTH)
            }
        }

        // activity!! throws if the fragment is not attached when the dialog is built.
        return DatePickerDialog(activity!!, this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val c = Calendar.getInstance()
        // set(year, month, day) changes only the date fields, so the result keeps the current time
        // of day from getInstance.
        c.set(year, month, day)
        // If setCallback was never called, the pick is dropped without any error.
        if (::callback.isInitialized) {
            callback.onDatePicked(c,data)
        }
    }

    interface Callback {
        fun onDatePicked(c : Calendar, data: Bundle?)
    }
}
