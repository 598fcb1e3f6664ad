/*
 * Lets code outside the fragment class assign orderExecutionManager to a BcuC2 dialog before its
 * view is built.
 */
package com.selvomex.readyapp.ui.dialog;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

public final class DialogSessionSetter
{

	public static void setOrderExecutionManager(BcuC2ConnectionProblemDialogFragment fragment, OrderExecutionManager orderExecutionManager)
	{
		fragment.orderExecutionManager = orderExecutionManager;
	}
}
