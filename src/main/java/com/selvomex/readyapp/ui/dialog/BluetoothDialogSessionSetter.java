package com.selvomex.readyapp.ui.dialog;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

public final class BluetoothDialogSessionSetter
{
	public static void setOrderExecutionManager(BluetoothConnectDialogFragment fragment, OrderExecutionManager orderExecutionManager)
	{
		// The cancel label reads orderExecutionManager only when the view is built.
		fragment.orderExecutionManager = orderExecutionManager;
	}

}
