/*
 * Shows a non-cancelable BCU connection-problem dialog that offers to reconnect or to stop.
 * DialogManager creates it for BCU_C2_CONNECTION_PROBLEM and keeps it in its map, and onDismiss
 * removes that entry again. onCreate calls inject on the app database with this fragment and sets
 * the style. onCreateView then reads the close_calling_activity argument and builds the view, and
 * configureViews wires the buttons using orderExecutionManager, which must be set before then, for
 * example through DialogSessionSetter. Reconnect hands off to DeviceListActivity, while cancel and
 * the back key go through closeDialog, which may pause the order and send the user to
 * HomeActivity.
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

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.ui.DeviceListActivity;
import com.selvomex.readyapp.ui.HomeActivity;
import com.selvomex.readyapp.ui.MeterReadingActivity;
import com.selvomex.readyapp.util.SoundManager;

import app.util.AppLog;

public class BcuC2ConnectionProblemDialogFragment extends DialogFragment
{
	/**
	 * Package-private so DialogSessionSetter can assign it. Inside MeterReadingActivity a null
	 * value keeps the pause label, and closeDialog then skips pauseOrder.
	 */
	OrderExecutionManager orderExecutionManager;

	private Button connectButton;
	private Button cancelButton;
	private TextView titleView;
	private TextView messageView;
	/**
	 * Comes from the close_calling_activity argument and is false when that argument is absent;
	 * closeDialog forces it to true when the host is MeterReadingActivity.
	 */
	private boolean closeCallingActivity = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.windowAnimations = R.style.DialogCustomAnimation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		App app = (App) getContext().getApplicationContext();
		app.getAppDatabase().inject(this);

		// setStyle has to run here, before the dialog is created, for the frameless theme to take
		// effect.
		setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		try
		{
			// Clears the BCU_C2_CONNECTION_PROBLEM entry in DialogManager. An IllegalStateException
			// from either call is logged, and super.onDismiss is skipped if DialogManager.dismiss
			// throws.
			DialogManager.dismiss(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM);

			super.onDismiss(dialog);
		}
		catch (IllegalStateException e)
		{
			AppLog.logError("BcuC2ConnectionProblemDialogFragment", "Error dismissing dialog", e);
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

		titleView.setText(R.string.connection_problem_dialog_title);
		messageView.setText(R.string.bcu_c2_connection_problem_dialog_message);
		connectButton.setText(R.string.button_try_bcu_reconnect);
		cancelButton.setText(R.string.button_pause_reading);
		cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_resumelater, 0, 0, 0);

		// Because cancel is disabled, the back key does not close the dialog by itself; the key
		// listener in configureViews routes it to closeDialog.
		setCancelable(false);

		configureViews();

		return v;
	}

	private void configureViews()
	{
		// The pause label set earlier survives only when the host is MeterReadingActivity and the
		// orderExecutionManager is null or PAUSED. Otherwise the button reads Cancel.
		if ((orderExecutionManager != null && orderExecutionManager.getState() != OrderExecutionManager.OrderExecutionState.PAUSED) || !(getActivity() instanceof MeterReadingActivity))
		{
			cancelButton.setText(R.string.cancel);
			cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_cancel, 0, 0, 0);
		}

		messageView.setText(R.string.bcu_c2_connection_problem_dialog_message);

		connectButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(getActivity(), DeviceListActivity.class);

					// The extra and the request code stay equal. The result goes to getActivity(), not to
					// this fragment.
					intent.putExtra("requestCode", 9864);
					intent.putExtra("ConnectDeviceType", "BCU");

					getActivity().startActivityForResult(intent, 9864);

					// Dismissing runs onDismiss, which clears this dialog's DialogManager entry,
					// so isShowing reports false while DeviceListActivity is open.
					BcuC2ConnectionProblemDialogFragment.this.dismiss();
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

					return false;
				}
			}
		);

		// Runs on every view build, so a recreated dialog beeps again.
		SoundManager.playConnectionLostBeep(getActivity().getBaseContext());
	}

	private void closeDialog(OrderExecutionManager orderExecutionManager)
	{
		// Removing the listener first stops a further back release from calling closeDialog again
		// while the dialog is closing.
		getDialog().setOnKeyListener(null);

		if (getActivity() instanceof MeterReadingActivity)
		{
			if (orderExecutionManager != null)
			{
				orderExecutionManager.pauseOrder();
			}

			// Inside MeterReadingActivity the host is always closed, whatever the argument said.
			closeCallingActivity = true;
		}

		if (closeCallingActivity)
		{
			// Example: with the argument false and HomeActivity as host, this block is skipped and
			// the dialog only dismisses. With MeterReadingActivity as host, the order is paused,
			// the host finishes and HomeActivity starts.
			getActivity().finish();
			startActivity(new Intent(getActivity(), HomeActivity.class));
		}

		dismiss();
	}
}
