/*
 * Initializes the Maps SDK for an activity and reports whether the map can be used, showing an
 * error when it cannot. When Play Services is disabled, missing or needs an update, the Play
 * Services error dialog is shown. If the user cancels that dialog, the app's own error fragment
 * appears instead. Any other failure code shows the error fragment directly, with the code
 * appended.
 */
package com.selvomex.readyapp.ui.map;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapsInitializer;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.dialog.ErrorDialogFragment;
import com.selvomex.readyapp.util.ErrorMessages;

import app.util.AppLog;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServicesChecker {
    public boolean checkPlayServices(final FragmentActivity activity) {
        // The returned ConnectionResult code decides which of the three branches runs.
        final int isAvailable = MapsInitializer.initialize(activity.getApplicationContext());
        if (isAvailable == ConnectionResult.SUCCESS) {
            return true;
        } else if ((isAvailable == ConnectionResult.SERVICE_DISABLED) ||
                (isAvailable == ConnectionResult.SERVICE_MISSING) || (isAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)) {
            AppLog.logVerbose(activity.getLocalClassName(), "Google Play Services missing, disable or update required, errorCode=" + isAvailable);
            // The cancel listener runs only when the user dismisses the Play Services dialog, and
            // then shows the app's missing-services message.
            final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, activity, 555, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg) {
                    final ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(new ErrorMessages.ErrorMessage(activity.getString(R.string.error), activity.getString(R.string.error_missing_google_play_services)));
                    errorDialogFragment.show(activity.getSupportFragmentManager(), "MyDialog");
                }
            });
            errorDialog.show();
        } else {
            AppLog.logVerbose(activity.getLocalClassName(), "Error initializing map, errorCode=" + isAvailable);
            final ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(new ErrorMessages.ErrorMessage(activity.getString(R.string.error), activity.getString(R.string.error_unknown) + ": ErrorCode=" + isAvailable));
            errorDialogFragment.show(activity.getSupportFragmentManager(), "MyDialog");
        }
        // Both failure branches end here, so callers get false whenever an error was shown.
        return false;
    }
}
