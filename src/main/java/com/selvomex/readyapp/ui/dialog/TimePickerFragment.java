/*
 * Wraps a 24-hour TimePickerDialog that opens at a preset hour and minute and hands the chosen
 * time to an optional listener as a GregorianCalendar.
 */
package com.selvomex.readyapp.ui.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerFragment extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener {
    /**
     * Defaults give 00:00 when setTime is not called before the dialog is created.
     */
    private int hour = 0;
    private int minute = 0;

    private TimeSetListener listener;

    public interface TimeSetListener {
        public void onTimeSet(GregorianCalendar time);
    }

    /**
     * Only the hour of day and minute are copied; the date and seconds of the given calendar are
     * ignored.
     */
    public void setTime(GregorianCalendar time) {
        hour = time.get(Calendar.HOUR_OF_DAY);
        minute = time.get(Calendar.MINUTE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), R.style.SelvomexDatePicker, this, hour, minute, true);
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Year, month and day are passed as 0 and seconds as 0, so receivers should read only
        // HOUR_OF_DAY and MINUTE.
        GregorianCalendar time = new GregorianCalendar(0, 0, 0, hourOfDay, minute, 0);
        // With no listener set, the chosen time is discarded.
        if(listener != null)
            listener.onTimeSet(time);
    }

    public void setListener(TimeSetListener listener) {
        this.listener = listener;
    }
}
