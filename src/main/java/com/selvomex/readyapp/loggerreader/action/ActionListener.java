/*
 * Callbacks an action uses to report progress, its final result or an error.
 */
package com.selvomex.readyapp.loggerreader.action;

import com.selvomex.readyapp.logger2.LoggerManagerError;

public interface ActionListener<T> {
	void onProgress(ProgressTracker progress);
	void onResult(T result);
	void onError(LoggerManagerError error);
}
