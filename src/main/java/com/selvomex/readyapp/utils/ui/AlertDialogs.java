/*
 * Static helpers that build and show alert dialogs, each with the same alert icon and with a title
 * and message taken from string resources. showMessage and showMessageWithListener both pass into
 * showCancelableMessage with cancelable set to true. showOkCancelDialog builds its own dialog that
 * adds a Cancel button next to OK.
 */
package com.selvomex.readyapp.utils.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.selvomex.readyapp.R;

/**
 * Common AlertDialog boxes.
 */
public class AlertDialogs {

    public static void showMessage(Context context, int resTitle, int resMessage) {
        // A null listener means tapping OK only dismisses the dialog.
        showMessageWithListener(context, resTitle, resMessage, null);
    }

    public static void showOkCancelDialog(final Context context, final int resTitle, final int resMessage, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
        builder.setTitle(resTitle);
        builder.setMessage(resMessage);
        builder.setCancelable(true);
        // The listener runs only for OK; Cancel has no listener and just dismisses the dialog.
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    public static void showMessageWithListener(Context context, int resTitle, int resMessage, DialogInterface.OnClickListener listener) {
        showCancelableMessage(context, resTitle, resMessage, listener, true);
    }

    /**
     * With cancelable false the back key cannot dismiss the dialog, which leaves OK as the only
     * way to close it.
     */
    public static void showCancelableMessage(Context context, int resTitle, int resMessage, DialogInterface.OnClickListener listener, final boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
        builder.setTitle(resTitle); // Title
        builder.setMessage(resMessage); // Message
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.ok, listener);
        builder.show();
    }
}
