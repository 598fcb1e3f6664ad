/*
 * Keeps at most one tracked dialog per DialogType in a static map, so screens can show, query and
 * close dialogs by type. show picks the fragment for a type and hands it to showDialog. showDialog
 * closes any earlier dialog of that type, removes a fragment with the same tag, registers the new
 * one and shows it on the back stack. The connection and not-supported fragments call
 * dismiss(type) from their own onDismiss, so their entries are dropped when they close. The OK and
 * OK/Cancel helpers show untracked dialogs under fixed tags.
 */
package com.selvomex.readyapp.ui.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import app.util.AppLog;

public class DialogManager
{
	/**
	 * Static, so entries outlive any single activity; an entry lasts until dismiss(type) runs for
	 * its type.
	 */
	private static HashMap<DialogType, DialogFragment> dialogs = new HashMap<>();

	public enum DialogType
	{
		NONE,
		READING_PAUSED,
		READING_RESUME,
		READING_FINISHED,
		BCU_CONNECTION_LOST,
		BTO_CONNECTION_LOST,
		BLUETOOTH_NOT_SUPPORTED,
		MAPS_DISCLAIMER,
		METER_UPDATE_DISCLAIMER,
		MISSING_GPS_POSITION,
		BCU_C2_CONNECTION_PROBLEM,
		INTERNET_CONNECTION_PROBLEM,
		UNSUPPORTED_CONFIGURATION,
	}

	public static void show(FragmentActivity activity, DialogType dialog)
	{
		show(activity, dialog, null);
	}

	public static boolean isShowing(DialogType dialog)
	{
		DialogFragment df = dialogs.get(dialog);

		// isAdded() filters out an entry whose fragment is no longer attached.
		return df != null && df.isAdded();
	}

	public static void show(FragmentActivity activity, DialogType type, Bundle params)
	{
		// A null activity is ignored, and any exception while showing is logged, not thrown.
		if (activity == null)
		{
			return;
		}

		try
		{
			switch (type)
			{
				case MAPS_DISCLAIMER:
				{
					showDialog(activity, type, new MapsDisclaimerDialogFragment(), params);
					break;
				}

				case METER_UPDATE_DISCLAIMER:
				{
					showDialog(activity, type, new MeterUpdateDisclaimerDialogFragment(), params);
					break;
				}

				case BCU_CONNECTION_LOST:
				{
					showDialog(activity, type, new BluetoothConnectDialogFragment(), params);

					break;
				}

				case BTO_CONNECTION_LOST:
				{
					showDialog(activity, type, new BtoConnectionProblemDialogFragment(), params);

					break;
				}

				case BLUETOOTH_NOT_SUPPORTED:
				{
					showDialog(activity, type, new BluetoothNotSupportedDialogFragment(), params);

					break;
				}

				case MISSING_GPS_POSITION:
				{
					showDialog(activity, type, new MissingGpsPositionDialogFragment(), params);

					break;
				}

				case READING_PAUSED:
				{
					showDialog(activity, type, new ReadingStoppedDialog(), params);

					break;
				}

				case READING_RESUME:
				{
					showDialog(activity, type, new ExistingReadingDialog(), params);

					break;
				}

				case BCU_C2_CONNECTION_PROBLEM:
				{
					showDialog(activity, type, new BcuC2ConnectionProblemDialogFragment(), params);

					break;
				}

				case UNSUPPORTED_CONFIGURATION:
				{
					showDialog(activity, type, new UnsupportedConfigDialog(), params);

					break;
				}

				// These types open nothing here. INTERNET_CONNECTION_PROBLEM is shown only through
				// showInternetConnectionProblem, which takes its own fragment and listener.
				case NONE:
				case READING_FINISHED:
				case INTERNET_CONNECTION_PROBLEM:
				default:
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logError("DialogManager", "Error showing dialog: " + type, e);
		}
	}

	public static void dismiss(DialogType type)
	{
		DialogFragment df = dialogs.get(type);

		if (df != null)
		{
			// The entry is removed even when isAdded() is false, and exceptions from dismiss() are ignored.
			if (df.isAdded())
			{
				try
				{
					df.dismiss();
				}
				catch (Exception e) { }
			}

			dialogs.remove(type);
		}
	}

	public static void showOkDialog(FragmentManager fragmentManager, String title, String text, OkDialogFragment.OkListener callback)
	{
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The okDialog tag is not in the map, so isShowing and dismiss(type) cannot see this
		// dialog; an existing dialog with the same tag is replaced.
		Fragment prev = fragmentManager.findFragmentByTag("okDialog");

		if (prev != null)
		{
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		// do the actual display
		OkDialogFragment customDialog = new OkDialogFragment();
		customDialog.configure(callback, title, text);
		customDialog.show(ft, "okDialog");
	}

	public static void showOkCancelDialog(FragmentManager fragmentManager, String title, String text, OkCancelDialogFragment.OkCancelListener callback)
	{
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Both showOkCancelDialog overloads share the okCancelDialog tag, so either one replaces a
		// dialog opened by the other.
		Fragment prev = fragmentManager.findFragmentByTag("okCancelDialog");

		if (prev != null)
		{
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		// do the actual display
		OkCancelDialogFragment customDialog = new OkCancelDialogFragment();
		customDialog.configure(callback, title, text);
		customDialog.show(ft, "okCancelDialog");
	}

	public static void showOkCancelDialog(FragmentManager fragmentManager, String title, String primaryText, String secondaryText, OkCancelDialogFragment.OkCancelListener callback)
	{
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag("okCancelDialog");

		if (prev != null)
		{
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		// do the actual display
		OkCancelDialogFragment customDialog = new OkCancelDialogFragment();
		customDialog.configure(callback, title, primaryText, secondaryText);
		customDialog.show(ft, "okCancelDialog");
	}

	public static void showInternetConnectionProblem(FragmentActivity activity, InternetConnectionDialogFragment fragment, InternetConnectionDialogFragment.RetryListener listener)
	{
		// Unlike show, this path neither checks for a null activity nor catches exceptions.
		fragment.setListener(listener);

		showDialog(activity, DialogType.INTERNET_CONNECTION_PROBLEM, fragment, null);
	}

	private static void showDialog(FragmentActivity activity, DialogType type, DialogFragment fragment, Bundle params)
	{
		// Example: showing BCU_CONNECTION_LOST while one is already up first closes the old
		// fragment and drops its entry, and then the new fragment takes its place in the map.
		dismiss(type);

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The tag is the enum name, the same tag passed to show(ft, ...) below.
		Fragment prev = fragmentManager.findFragmentByTag(type.toString());

		if (prev != null)
		{
			ft.remove(prev);
		}

		// Because show commits this transaction on the back stack, dismissing the dialog pops that
		// entry.
		ft.addToBackStack(null);

		if(params!=null)
		{
			fragment.setArguments(params);
		}

		// Registered before show so that isShowing can find the fragment once the commit has added
		// it.
		dialogs.put(type, fragment);

		// do the actual display
		fragment.show(ft, type.toString());
	}
}
