package com.selvomex.readyapp.loggerreader.action;

import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpLinkLayer;

import java.text.ParseException;

public interface Action<T> {
	void setListener(ActionListener<T> actionListener);

	ProgressTracker getProgress();

	/**
	 * Returns whether the response was consumed for the action's current step.
	 */
	boolean handleResponse(CommandWithByteId response) throws ParseException;

	/**
	 * Returns null once nothing is left to send, which is the condition isDone checks.
	 */
	KmpLinkLayer getRequest();

	T getResult();

	/** Just a helper to know if we are done with a request */
	boolean isDone();

	ActionListener<T> getListener();
}
