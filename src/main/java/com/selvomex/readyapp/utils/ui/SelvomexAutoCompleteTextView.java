/*
 * An auto-complete field that can show a custom error look and tells one listener when it thinks
 * the keyboard has been shown or hidden. setState stores an int and refreshes the drawable state;
 * onCreateDrawableState adds state_error while that int is positive. Gaining or losing focus and
 * releasing the back key drive the listener. The back key also drops focus and hides the keyboard.
 */
package com.selvomex.readyapp.utils.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.util.AndroidUtils;

public class SelvomexAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private static final int[] ERROR_STATE_SET = {R.attr.state_error};

    /**
     * 0 means normal and any positive value adds the error state; a negative value reserves one
     * slot but adds nothing.
     */
    private int errorState = 0;
    OnKeyboardListener keyboardListener;
    
    public interface OnKeyboardListener {
        /**
         * Called when the keyboard's visibility changes.
         *
         * @param view The SelvomexAutoCompleteTextView that was listened.
         * @param visible Are we open yet?
         */
        void onKeyboardVisibilityChanged(SelvomexAutoCompleteTextView view, boolean visible);
    }

    public SelvomexAutoCompleteTextView(Context context) {
        super(context);
    }

    public SelvomexAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelvomexAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (errorState == 0) {
            return super.onCreateDrawableState(extraSpace);
        }

        // One extra slot is reserved for the error attribute that mergeDrawableStates writes into
        // the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (errorState > 0) {
            mergeDrawableStates(drawableState, ERROR_STATE_SET);
        }

        return drawableState;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Reports visible when focus is gained and hidden when focus is lost.
        if (keyboardListener != null) keyboardListener.onKeyboardVisibilityChanged(this, focused);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release is handled, so one back press notifies the listener once, not
        // twice.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
          if (keyboardListener != null) keyboardListener.onKeyboardVisibilityChanged(this, false);
          // Toggle focusability to clear focus from this view.
          setFocusable(false);
          setFocusable(true);
          setFocusableInTouchMode(true);
          AndroidUtils.hideKeyboard(getContext(), this);
        }
        // The event is still passed on, so the back key keeps its normal handling after this.
        return super.onKeyPreIme(keyCode, event);
    }
    
    public void setOnKeyboardListener(OnKeyboardListener k) {
        keyboardListener = k;
    }

    /**
     * Only forwards to the inherited method and adds no behavior.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
    }
    
    /**
     * Pass 0 to clear the error look; refreshDrawableState makes the new value show at once.
     */
    public void setState(int state) {
        errorState = state;
        refreshDrawableState();
    }
}
