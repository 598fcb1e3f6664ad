/*
 * Creates the two kinds of action a reader runs: a register read for a logger type and register
 * list, and a serial-number check.
 */
package com.selvomex.readyapp.loggerreader.action;

import com.selvomex.readyapp.db.model.LoggerType;
import kmp.message.RegisterId;

import java.util.List;

public interface ActionFactory {
	RegisterReadAction createReadAction(LoggerType loggerType, List<RegisterId> registerIds);
	VerifySerialAction createVerifyAction(String expectedSerialNumber);
}
