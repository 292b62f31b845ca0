/*
 * A date picker dialog fragment that opens on today's date, or after setIsBirthday on the same
 * month and day sixteen years earlier. It passes the chosen date on to the listener given by
 * setPickListener.
 */
package com.galbeto.kafe.CustomView;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class PickDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickerDialog.OnDateSetListener onDateSetListener;
    /**
     * Read only when the dialog is built, so setIsBirthday must be called before show.
     */
    private boolean isBirthday=false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar months count from 0, the same base DatePickerDialog expects, so the month needs
        // no shift.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog;

        // In birthday mode only the year moves back 16; the month and day stay as today's.
        if(isBirthday)
            datePickerDialog= new DatePickerDialog(getActivity(), this, year-16, month, day);
        else
            datePickerDialog= new DatePickerDialog(getActivity(), this, year, month, day);

        return datePickerDialog;
    }

    public void setIsBirthday()
    {
        isBirthday=true;
    }

    public void setPickListener(DatePickerDialog.OnDateSetListener dateSetListener) {
        this.onDateSetListener = dateSetListener;
    }

    /**
     * This fragment is the dialog's own listener and forwards the date unchanged, with the month
     * still 0-based. If no listener is set, the pick is dropped.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        if (onDateSetListener != null)
            onDateSetListener.onDateSet(view, year, month, dayOfMonth);

    }

}
