package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.logger.LoggerContract;

/**
 * Both methods write the fragment's fields directly, with no null check.
 */
public final class ReadyFragmentInjector {
	public static void injectReadyAppSettings(LoggerGraphConfigFragment fragment, LoggerContract readyAppSettings) {
		fragment.presenter = readyAppSettings;
	}

	public static void injectDeviceDatabase(LoggerGraphConfigFragment fragment, PersistenceManager deviceDatabase) {
		fragment.repository = deviceDatabase;
	}
}
