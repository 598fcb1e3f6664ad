/*
 * Assigns dependencies into a LoggerGraphConfigFragment: one method sets its presenter, and the
 * other stores the given PersistenceManager in its repository field.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.logger.LoggerContract;

public final class ReadyFragmentInjector {
	public static void injectPresenter(LoggerGraphConfigFragment fragment, LoggerContract presenter) {
		fragment.presenter = presenter;
	}

	public static void injectDeviceDatabase(LoggerGraphConfigFragment fragment, PersistenceManager deviceDatabase) {
		fragment.repository = deviceDatabase;
	}
}
