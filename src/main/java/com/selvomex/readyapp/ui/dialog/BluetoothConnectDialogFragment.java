/*
 * Shows a non-cancelable dialog for BCU_CONNECTION_LOST that offers to reconnect or to stop, and
 * onDismiss clears that DialogManager entry. The flow matches
 * BcuC2ConnectionProblemDialogFragment. onCreate calls inject and sets the style, and onCreateView
 * reads close_calling_activity and builds the view. configureViews picks the cancel label from the
 * host and orderExecutionManager and wires the buttons, and closeDialog may pause the order and
 * move to HomeActivity. BluetoothDialogSessionSetter assigns orderExecutionManager.
 */
package com.selvomex.readyapp.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.ui.DeviceListActivity;
import com.selvomex.readyapp.ui.HomeActivity;
import com.selvomex.readyapp.ui.MeterReadingActivity;
import com.selvomex.readyapp.util.SoundManager;

import app.util.AppLog;

public class BluetoothConnectDialogFragment extends DialogFragment
{
	/**
	 * Stays null unless it is set before the view is built. Under MeterReadingActivity a null
	 * value keeps the pause label and makes closeDialog skip pauseOrder.
	 */
	OrderExecutionManager orderExecutionManager;

	private Button connectButton;
	private Button cancelButton;
	private TextView titleView;
	private TextView messageView;
	/**
	 * False unless the close_calling_activity argument is true; closeDialog also sets it when the
	 * host is MeterReadingActivity.
	 */
	private boolean closeCallingActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		App app = (App) getContext().getApplicationContext();
		app.getAppDatabase().inject(this);

		setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		try
		{
			// An IllegalStateException from either call skips the rest of the block and is only
			// logged.
			DialogManager.dismiss(DialogManager.DialogType.BCU_CONNECTION_LOST);

			super.onDismiss(dialog);
		}
		catch (IllegalStateException e)
		{
			AppLog.logError("BluetoothConnectDialogFragment", "Error dismissing dialog", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();

		if (args != null)
		{
			closeCallingActivity = args.getBoolean("close_calling_activity");
		}

		// inflate the layout
		View v = inflater.inflate(R.layout.fragment_selection_dialog, container, false);

		titleView = v.findViewById(R.id.txt_title);
		messageView = v.findViewById(R.id.txt_dialog);
		connectButton = v.findViewById(R.id.button_first);
		cancelButton = v.findViewById(R.id.button_third);

		titleView.setText(R.string.bluetooth_connect_dialog_title);
		messageView.setText(R.string.bluetooth_connect_dialog_message);
		connectButton.setText(R.string.button_try_bcu_reconnect);
		cancelButton.setText(R.string.button_pause_reading);
		cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_resumelater, 0, 0, 0);

		// Back presses reach the key listener in configureViews instead of cancelling the dialog.
		setCancelable(false);

		configureViews();

		return v;
	}

	private void configureViews()
	{
		// The label reads Cancel unless the host is MeterReadingActivity with a null or PAUSED
		// orderExecutionManager.
		if ((orderExecutionManager != null && orderExecutionManager.getState() != OrderExecutionManager.OrderExecutionState.PAUSED) || !(getActivity() instanceof MeterReadingActivity))
		{
			cancelButton.setText(R.string.cancel);
			cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_cancel, 0, 0, 0);
		}

		messageView.setText(R.string.bluetooth_connect_dialog_message);

		connectButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(getActivity(), DeviceListActivity.class);

					// Uses the same request code and device type as the BCU C2 dialog, so the
					// host's result handling cannot tell which dialog started DeviceListActivity.
					intent.putExtra("requestCode", 9864);
					intent.putExtra("ConnectDeviceType", "BCU");

					getActivity().startActivityForResult(intent, 9864);

					BluetoothConnectDialogFragment.this.dismiss();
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
					closeDialog(orderExecutionManager);
				}
			}
		);

		getDialog().setOnKeyListener
		(
			new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
					{
						closeDialog(orderExecutionManager);
					}

					// Returning false leaves the key unconsumed; since the dialog is not
					// cancelable, the back key still does not close it by itself.
					return false;
				}
			}
		);

		SoundManager.playConnectionLostBeep(getActivity().getBaseContext());
	}

	private void closeDialog(OrderExecutionManager orderExecutionManager)
	{
		// Clearing the listener keeps a repeated back release from running closeDialog twice.
		getDialog().setOnKeyListener(null);

		if (getActivity() instanceof MeterReadingActivity)
		{
			if (orderExecutionManager != null)
			{
				orderExecutionManager.pauseOrder();
			}

			closeCallingActivity = true;
		}

		if (closeCallingActivity)
		{
			// Example: launched with close_calling_activity true from a host other than
			// MeterReadingActivity, the host finishes and HomeActivity starts without pausing any
			// order.
			getActivity().finish();
			startActivity(new Intent(getActivity(), HomeActivity.class));
		}

		dismiss();
	}
}
