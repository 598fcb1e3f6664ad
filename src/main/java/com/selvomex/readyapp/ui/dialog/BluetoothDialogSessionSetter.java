package com.selvomex.readyapp.ui.dialog;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

public final class BluetoothDialogSessionSetter
{
	public static void setSession(BluetoothConnectDialogFragment fragment, OrderExecutionManager session)
	{
		// The cancel label reads session only when the view is built.
		fragment.session = session;
	}

}
