/*
 * Base for actions that read logger register values; subclasses set the finished and skipped flags
 * and supply a serial-check action through getVerifyAction.
 */
package com.selvomex.readyapp.loggerreader.action;

import com.selvomex.readyapp.db.model.LoggerRegisterValue;

import java.util.List;

public abstract class RegisterReadAction extends AbstractAction<List<LoggerRegisterValue>> {
	protected boolean finished = false;
	protected boolean skipped = false;

	public boolean isFinished() {
		return finished;
	}

	public boolean isSkipped() {
		return skipped;
	}

	public abstract Action<Boolean> getVerifyAction();
}
