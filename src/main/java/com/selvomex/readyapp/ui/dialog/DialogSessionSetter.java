package com.selvomex.readyapp.ui.dialog;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

public final class DialogSessionSetter
{

	public static void setSession(BcuC2ConnectionProblemDialogFragment fragment, OrderExecutionManager session)
	{
		// Null is allowed; closeDialog then skips pauseOrder.
		fragment.session = session;
	}
}
