/*
 * Holds the text and button visibilities for an OK/cancel dialog as plain fields.
 * setDialogMessageRes resolves resource ids and calls setDialogMessage, which picks the button
 * labels and calls setDialogContent to store everything.
 */
package com.selvomex.readyapp.ui.dialogs.viewmodel;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.ViewModel;

import com.selvomex.readyapp.R;

public class OkCancelViewModel extends ViewModel {

    public String title;
    public String message;
    public String okText;
    public String cancelText;
    public String neutralText;
    public int cancelVisibility = View.GONE;
    public int neutralVisibility = View.GONE;

    /**
     * A null label hides its button: a null cancelLabel gives cancelVisibility GONE, while any
     * non-null label, even an empty one, gives VISIBLE.
     */
    public void setDialogContent(String title, String message, String okLabel, String cancelLabel, String neutralLabel) {
        this.title = title;
        this.message = message;

        this.okText = okLabel;
        this.cancelText = cancelLabel;
        this.cancelVisibility = cancelLabel != null ? View.VISIBLE : View.GONE;
        this.neutralText = neutralLabel;
        this.neutralVisibility = neutralLabel != null ? View.VISIBLE : View.GONE;
    }

    /**
     * OK is always shown, cancel appears only when manyButtons is true, and the neutral button is
     * always hidden.
     */
    public void setDialogMessage(Context context, String title, String message, boolean manyButtons) {
        this.setDialogContent(
                title,
                message,
                context.getString(R.string.ok),
                manyButtons ? context.getString(R.string.cancel) : null,
                null);
    }

    public void setDialogMessageRes(Context context, int titleResId, int messageResId, boolean manyButtons) {
        this.setDialogMessage(context, context.getString(titleResId), context.getString(messageResId), manyButtons);
    }
}
