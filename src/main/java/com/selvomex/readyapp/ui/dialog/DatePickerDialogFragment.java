/*
 * Wraps a DatePickerDialog that starts on a given date, can limit the selectable range, and passes
 * the chosen day to a callback as a GregorianCalendar at local midnight. The setters only store
 * fields, and onCreateDialog reads them, so they must be called before the dialog is shown.
 */
package com.selvomex.readyapp.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;

import java.util.GregorianCalendar;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	public interface DateSetCallback
	{
		public void onDateSelected(GregorianCalendar date);
	}

	/**
	 * The month is zero-based, as returned by GregorianCalendar.MONTH; all three fields stay 0
	 * until setDate runs.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;

	/**
	 * -1 means no limit, so a bound of exactly -1 ms cannot be set. Both bounds are read only when
	 * onCreateDialog builds the dialog.
	 */
	private long maxDate = -1;
	private long minDate = -1;

	private DateSetCallback listener;

	public void setDate(GregorianCalendar date)
	{
		this.year = date.get(GregorianCalendar.YEAR);
		this.month = date.get(GregorianCalendar.MONTH);
		this.day = date.get(GregorianCalendar.DAY_OF_MONTH);
	}

	public void setMinDate(long minDate)
	{
		this.minDate = minDate;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		DatePickerDialog dpd =new DatePickerDialog(getActivity(), R.style.SelvomexDatePicker, this, this.year, this.month, this.day);

		DatePicker dp = dpd.getDatePicker();
		if (this.minDate != -1)
		{
			dp.setMinDate(this.minDate);
		}

		if (this.maxDate != -1)
		{
			dp.setMaxDate(this.maxDate);
		}

		return dpd;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		// Months stay zero-based from picker to calendar: choosing the third month gives
		// monthOfYear 2, which GregorianCalendar also reads as March.
		GregorianCalendar sd = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0, 0);

		// With no listener set, the chosen date is discarded.
		if (listener!=null)
		{
			listener.onDateSelected(sd);
		}
	}

	public void setListener(DateSetCallback listener)
	{
		this.listener = listener;
	}

	public void setMaxDate(long maxDate)
	{
		this.maxDate = maxDate;
	}
}
