/*
 * Shows a non-cancelable notice that Bluetooth is not supported, with one button that closes it.
 * onDismiss clears the BLUETOOTH_NOT_SUPPORTED entry in DialogManager and then runs the base
 * onDismiss, with no exception handling around either call.
 */
package com.selvomex.readyapp.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;

public class BluetoothNotSupportedDialogFragment extends DialogFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate the layout
		View v = inflater.inflate(R.layout.fragment_selection_dialog, container, false);

		TextView titleView = v.findViewById(R.id.txt_title);
		TextView messageView = v.findViewById(R.id.txt_dialog);
		Button btn = v.findViewById(R.id.button_third);
		// The third button is hidden; the first one only calls dismiss().
		btn.setVisibility(View.GONE);

		titleView.setText(R.string.bluetooth_not_supported_dialog_title);
		messageView.setText(R.string.bluetooth_not_supported_dialog_message);

		btn = v.findViewById(R.id.button_first);
		btn.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dismiss();
				}
			}
		);

		// The back key and outside touches do nothing, so the first button is the only way to
		// close the dialog.
		setCancelable(false);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Called in onCreate so the frameless theme is set before the dialog exists.
		setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		DialogManager.dismiss(DialogManager.DialogType.BLUETOOTH_NOT_SUPPORTED);

		super.onDismiss(dialog);
	}
}
