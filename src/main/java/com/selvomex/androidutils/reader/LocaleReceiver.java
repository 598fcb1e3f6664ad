package com.selvomex.androidutils.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-creates the reader service's notification channel when the locale changes, so its name
 * follows the new language.
 */
public class LocaleReceiver extends BroadcastReceiver {
	private final ReaderServiceController service;

	public LocaleReceiver(ReaderServiceController service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
			service.createNotificationChannel();
		}
	}
}
