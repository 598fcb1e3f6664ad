/*
 * Supplies the state every action shares: a subclass puts the next telegram in request and sets it
 * to null when finished, which is all isDone checks.
 */
package com.selvomex.readyapp.loggerreader.action;

import app.telegram.model.KmpLinkLayer;

public abstract class AbstractAction<T> implements Action<T> {
	protected KmpLinkLayer request;
	protected KmpLinkLayer lastRequest;
	protected ActionListener<T> listener;
	protected ProgressTracker progress = new ProgressTracker();

	@Override
	public ProgressTracker getProgress() {
		return progress;
	}

	@Override
	public KmpLinkLayer getRequest() {
		// Remembers what was last handed out, even after a subclass later clears request.
		lastRequest = request;
		return request;
	}

	@Override
	public boolean isDone() {
		return request == null;
	}

	@Override
	public ActionListener<T> getListener() {
		return listener;
	}

	@Override
	public void setListener(ActionListener<T> listener) {
		this.listener = listener;

	}

}
