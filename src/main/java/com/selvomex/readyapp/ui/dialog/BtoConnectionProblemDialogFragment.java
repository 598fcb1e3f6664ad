/*
 * Shows a non-cancelable dialog when the BTO connection is lost, offering to connect again or to
 * cancel. Connect opens DeviceListActivity for BTO with request code 9867, and the result goes to
 * the host activity. Each dismissal, whether by a button or the back key, runs onDismiss, which
 * clears the BTO_CONNECTION_LOST entry in DialogManager.
 */
package com.selvomex.readyapp.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.DeviceListActivity;
import com.selvomex.readyapp.util.SoundManager;

import app.util.AppLog;

public class BtoConnectionProblemDialogFragment extends DialogFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_selection_dialog, container, false);

		TextView titleView = v.findViewById(R.id.txt_title);
		TextView messageView = v.findViewById(R.id.txt_dialog);
		Button connectButton = v.findViewById(R.id.button_first);
		Button cancelButton = v.findViewById(R.id.button_third);

		titleView.setText(R.string.bto_connection_problem_dialog_title);
		messageView.setText(R.string.connect_to_an_optical_eye_to_continue);
		connectButton.setText(R.string.connect);
		cancelButton.setText(R.string.cancel);

		connectButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(getActivity(), DeviceListActivity.class);

					// The extra carries the same value as the request code passed below; 9867
					// keeps BTO results apart from the 9864 used by the BCU dialogs.
					intent.putExtra("requestCode", 9867);
					intent.putExtra("ConnectDeviceType", "BTO");

					getActivity().startActivityForResult(intent, 9867);

					BtoConnectionProblemDialogFragment.this.dismiss();
				}
			}
		);

		cancelButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();

					// Cancel also finishes the host; the back key below only calls dismiss().
					if (getActivity() != null)
					{
						getActivity().finish();
					}
				}
			}
		);

		// getDialog() is non-null here because DialogFragment creates the dialog before
		// onCreateView runs.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
				{
					dismiss();
				}

				return false;
			}
		});

		setCancelable(false);

		// Plays on every view build, including after a recreation.
		SoundManager.playConnectionLostBeep(getActivity().getBaseContext());

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		// The window animation can only be set once the dialog and its window exist, which is why
		// it is set here and not in onCreate.
		params.windowAnimations = R.style.DialogCustomAnimation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		try
		{
			// An IllegalStateException from either call skips super.onDismiss and is only logged.
			DialogManager.dismiss(DialogManager.DialogType.BTO_CONNECTION_LOST);

			super.onDismiss(dialog);
		}
		catch (IllegalStateException e)
		{
			AppLog.logError("BtoConnectionProblemDialogFragment", "Error dismissing dialog", e);
		}
	}
}
